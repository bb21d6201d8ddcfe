package flipboard.toolbox

object Environments {

    /** The server address named [name] in [envs]; a name that is not listed is taken as the address itself. */
    @JvmStatic
    fun resolve(envs: Map<String, String>, name: String): String = envs[name] ?: name
}
