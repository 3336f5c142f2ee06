package flipboard.model

/** A counted figure of a profile or magazine (type "follower", "magazine", ...): raw and formatted. */
class Metric(
    var type: String = "",
    var raw: Int = 0,
    var value: String? = null,
)
