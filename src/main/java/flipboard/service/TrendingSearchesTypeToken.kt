/*
 * A TypeToken subclass whose type argument is fixed to a list of strings.
 */
package flipboard.service

import flipboard.json.TypeToken

class TrendingSearchesTypeToken : TypeToken<List<String>>()
