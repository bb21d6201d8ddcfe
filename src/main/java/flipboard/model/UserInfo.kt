package flipboard.model

import flipboard.service.MagazineVisibility

/** The server's answer to a login or account request. */
class UserInfo {
    var success = false
    var errormessage: String? = null
    /** The account, when the answer wraps it. */
    var userInfo: UserInfo? = null
    var userid: String = ""
    var myServices: List<UserService>? = null
    var myReadLaterServices: List<UserService>? = null
    var magazines: List<Magazine>? = null
    /** Experiment id to the group the user is in. */
    var experiments: Map<String, Int>? = null
}

/** An account of the user on another service. */
class UserService {
    var service: String? = null
    var userid: String? = null
}

class Magazine {
    var remoteid: String? = null
    var title: String? = null
    var magazineVisibility: MagazineVisibility? = null
}
