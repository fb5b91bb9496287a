/*
 * Reads generator settings from config.json in the working directory; when that file is absent, it
 * writes the default settings there, pretty-printed, and returns a fresh default instance.
 */
package bluebox.jnihelper

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import java.io.File

class Config {
    companion object {
        fun load(): Config {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val configFile = File("config.json")
            // An existing file is returned as Gson parses it, with no check of its fields, so
            // paths left empty stay empty.
            if (configFile.exists()) {
                return gson.fromJson(configFile.readText(), Config::class.java)
            }
            val config = gson.toJson(Config())
            configFile.writeText(config)
            return Config()
        }
    }

    @Expose
    var headerFolder: String = ""

    @Expose
    var jarFile: String = ""

    @Expose
    var includePath: String = ""

    @Expose
    var proxyClasses: HashSet<String> = hashSetOf()

    override fun toString(): String {
        return "Config(headerFolder='$headerFolder', jarFile='$jarFile', includePath='$includePath', proxyClasses=$proxyClasses)"
    }
}
