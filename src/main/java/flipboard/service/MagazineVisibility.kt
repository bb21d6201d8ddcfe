package flipboard.service

import com.google.gson.annotations.SerializedName

/**
 * Magazine visibility values. Each one reads and writes the same string in Gson JSON and in
 * toString.
 */
enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
