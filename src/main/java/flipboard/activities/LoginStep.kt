/*
 * Ordered login screens, each pairing a zero-based index with a usageName.
 */
package flipboard.activities

enum class LoginStep(val index: Int, val usageName: String) {

    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")

}
