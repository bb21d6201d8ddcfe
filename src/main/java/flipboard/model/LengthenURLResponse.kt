package flipboard.model

/** The server's answer to a short link: [result] is the full URL. */
class LengthenURLResponse {
    var result: String? = null
}
