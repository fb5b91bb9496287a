/*
 * End-to-end tests that compile small demo classes with javac and jar, run the tool's main() in an
 * emptied working directory, and check the generated JNI headers, stub sources, register file and
 * C++ proxies. Every test except the default-config one writes a config before main(). Rerun tests
 * edit generated files, rebuild changed Java and call main() again to check that hand edits
 * survive and that output stays the same.
 */
package bluebox.jnihelper

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.util.spi.ToolProvider

// The tests run in Surefire's working directory (target/test-run), where the tool reads and writes.
fun cleanWorkingDirectory() {
    // The empty path resolves to the current directory, and every entry in it is deleted
    // recursively, so no test sees files from another.
    File("").absoluteFile.listFiles()!!.forEach { it.deleteRecursively() }
}

fun writeConfig(vararg proxyClasses: String) {
    // headerFolder and jarFile name what buildJava produces, and the tests expect includePath inc
    // as the prefix of generated #include lines. With no arguments, proxyClasses is an empty
    // array.
    File("config.json").writeText(
        """{"headerFolder": "headers", "jarFile": "demo.jar", "includePath": "inc",
           "proxyClasses": [${proxyClasses.joinToString(",") { "\"$it\"" }}]}"""
    )
}

private fun tool(name: String, vararg args: String) {
    // Runs a JDK tool in-process, and a non-zero exit fails the test with the tool name as its
    // message.
    assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, *args), name)
}

// Compiles the classes of package demo as a user would: javac -parameters -h, then jar.
private fun buildJava(vararg classes: String) {
    // Only build outputs are cleared, so the generated jni and proxy folders persist across reruns
    // within a test.
    listOf("src", "classes", "headers", "demo.jar").forEach { File(it).deleteRecursively() }
    val sources = classes.map { code ->
        val name = Regex("class (\\w+)").find(code)!!.groupValues[1]
        File("src/demo/$name.java").apply { parentFile.mkdirs(); writeText(code) }.path
    }
    // -parameters keeps real parameter names in the class files, and they appear in the stubs as
    // n_a and n_b. -h makes javac write its own JNI headers into headers.
    tool("javac", "-parameters", "-h", "headers", "-d", "classes", *sources.toTypedArray())
    tool("jar", "cf", "demo.jar", "-C", "classes", ".")
}

private fun read(path: String) = File(path).readText()

/**
 * Maps the path of every file under jni and proxy, plus the register file, to its text, so two
 * runs can be compared.
 */
private fun generatedFiles() = (listOf("jni", "proxy").flatMap { File(it).walk().filter(File::isFile).toList() } +
        File("jnihelper_register.cpp")).associate { it.path to it.readText() }

/**
 * proxiesMergeEditsAndStayStable replaces the //more line to add unit() and label().
 */
private const val POINT = """package demo;
public class Point {
    public int x;
    public Point(int x) { this.x = x; }
    public double length() { return x; }
    public static Point origin() { return new Point(0); }
    //more
}"""

/**
 * Covers an instance native taking ints, a static native taking a long array, and one taking an
 * object and a String array.
 */
private const val CALC = """package demo;
public class Calc {
    static { System.loadLibrary("calc"); }
    public native int add(int a, int b);
    public static native long sum(long[] values);
    public native String describe(Point point, String[] labels);
}"""

class MainTest {
    @BeforeEach
    fun setUp() = cleanWorkingDirectory()

    @Test
    fun firstRunWritesDefaultConfig() {
        // With no config.json present, any exception from main() is swallowed so that the written
        // file can still be checked.
        runCatching { main() }
        val config = Gson().fromJson(read("config.json"), Config::class.java)
        // The parsed file must print the same as a default-constructed Config.
        assertEquals(Config().toString(), config.toString())
    }

    @Test
    fun writesJniHeadersAndRegisterFile() {
        writeConfig()
        buildJava(POINT, CALC)
        main()
        val header = read("jni/headers/demo/Calc.h")
        // Each native follows a //{_tag_} line holding its name and JVM descriptor. Instance
        // natives take jobject n_thisObj, static ones an unnamed jclass, and every parameter gains
        // an n_ prefix.
        assertTrue(header.contains("//{_tag_}add(II)I\n    ::jint Java_demo_Calc_add(::JNIEnv* envPtr, ::jobject n_thisObj, ::jint n_a, ::jint n_b);"), header)
        assertTrue(header.contains("//{_tag_}sum([J)J\n    ::jlong Java_demo_Calc_sum(::JNIEnv* envPtr, ::jclass , ::jlongArray n_values);"), header)
        // The String return becomes ::jobject, while the String[] parameter is jobjectArray
        // without the :: prefix.
        assertTrue(header.contains("//{_tag_}describe(Ldemo/Point;[Ljava/lang/String;)Ljava/lang/String;\n    ::jobject Java_demo_Calc_describe(::JNIEnv* envPtr, ::jobject n_thisObj, ::jobject n_point, jobjectArray n_labels);"), header)
        // Because a parameter is typed Point, its proxy header is included under the configured
        // includePath.
        assertTrue(header.contains("#include \"inc/proxy/headers/demo/Point.h\""), header)
        val register = read("jnihelper_register.cpp")
        assertTrue(register.contains("env->FindClass(\"demo/Calc\")"), register)
        assertTrue(register.contains("{(char*)\"add\", (char*)\"(II)I\", (void*)&jni::Java_demo_Calc_add},"), register)
        assertTrue(register.contains("{(char*)\"sum\", (char*)\"([J)J\", (void*)&jni::Java_demo_Calc_sum},"), register)
        assertTrue(register.contains("{(char*)\"describe\", (char*)\"(Ldemo/Point;[Ljava/lang/String;)Ljava/lang/String;\", (void*)&jni::Java_demo_Calc_describe},"), register)
        // The count 3 matches the three method entries listed for Calc.
        assertTrue(register.contains("env->RegisterNatives(clazz, methods, 3);"), register)
    }

    @Test
    fun rerunKeepsWrittenBodiesAndMarksRemovedNatives() {
        writeConfig()
        buildJava(POINT, CALC)
        main()
        val source = "jni/sources/demo/Calc.cpp"
        val stubs = read(source)
        // Splitting on the marker yields one more piece than it has occurrences, so size - 1
        // counts the three stubs.
        assertEquals(3, stubs.split("//TODO: Implement the function here").size - 1, stubs)
        // An array parameter is unwrapped at the top of its stub into a local named without the n_
        // prefix.
        assertTrue(stubs.contains("auto values=::jnihelper::LongArray(env,0).package((jarray)n_values);"), stubs)
        val (head, addFun) = stubs.split("//{_tag_}add(II)I", limit = 2)
        File(source).writeText(head + "//{_tag_}add(II)I" +
                addFun.replaceFirst("    //TODO: Implement the function here\n", "    return a + b; // kept\n"))

        // Replacing sum with a new static native twice makes the rerun see one removed method and
        // one added method.
        buildJava(POINT, CALC.replace("long sum(long[] values)", "int twice(int value)"))
        main()
        val merged = read(source)
        // The hand-written add body survives below the regenerated preamble that wraps env and
        // thisObj.
        assertTrue(merged.contains("Env env(envPtr);\n    IMPORT(demo,Calc)\n    auto thisObj=Calc.package(n_thisObj);\n    return a + b; // kept\n}"), merged)
        assertTrue(merged.contains("//{_tag_}twice(I)I\n::jint Java_demo_Calc_twice(::JNIEnv* envPtr, ::jclass , ::jint n_value){"), merged)
        // The removed sum keeps its function text, but its tag turns into a //deleted: comment.
        assertTrue(merged.contains("//deleted: sum([J)J\n::jlong Java_demo_Calc_sum("), merged)
        assertFalse(merged.contains("//{_tag_}sum"), merged)
    }

    @Test
    fun proxiesMergeEditsAndStayStable() {
        // Only demo.Point is requested as a full proxy.
        writeConfig("demo.Point")
        buildJava(POINT, CALC)
        main()
        val header = "proxy/headers/demo/Point.h"
        val source = "proxy/sources/demo/Point.cpp"
        // Members are tagged in both header and source. Methods appear as name(params)return in
        // Java type names, and the constructor as <init> returning the class. The field x gets
        // separate getter and setter entries.
        for (tag in listOf("length()double", "<init>(int)demo.Point", "x[getter]:int", "x[setter]:int", "origin()demo.Point")) {
            assertTrue(read(header).contains("//{_tag_}$tag\n"), tag)
            assertTrue(read(source).contains("//{_tag_}$tag\n"), tag)
        }
        // Fields become f_ accessors, while constructors become newObj returning an O_ object.
        assertTrue(read(header).contains("        ::jint f_x();\n"), read(header))
        assertTrue(read(header).contains("        ::jnihelper::proxy::demo::O_Point newObj(::jint x);\n"), read(header))
        val cpp = read(source)
        assertTrue(cpp.contains("::jdouble jnihelper::proxy::demo::O_Point::m_length(){"), cpp)
        // The constructor looks up <init> with a void descriptor and pairs NewObject's result with
        // the impl it came from.
        assertTrue(cpp.contains("::jnihelper::proxy::demo::O_Point jnihelper::proxy::demo::C_Point::newObj(::jint x){\n" +
                "    ::jnihelper::Env& env=impl.getEnv();\n    ::jclass jcls=get();\n" +
                "    ::jmethodID jmid=env->GetMethodID(jcls,\"<init>\",\"(I)V\");\n    return {impl,env->NewObject(jcls,jmid,x)};"), cpp)
        assertTrue(cpp.contains("env->SetIntField(jobj,jfid,value);"), cpp)
        assertTrue(cpp.contains("env->GetStaticMethodID(jcls,\"origin\",\"()Ldemo/Point;\");"), cpp)
        assertTrue(cpp.contains("env->FindClass(\"demo/Point\")),env->CallStaticObjectMethod(jcls,jmid)};"), cpp)
        assertTrue(cpp.contains("return \"demo/Point\";"), cpp)
        // String and Calc are written only as simple proxies marked //{_simpleSpawn_}.
        assertTrue(read("proxy/headers/java/lang/String.h").startsWith("//{_simpleSpawn_}\n"))
        assertTrue(read("proxy/sources/demo/Calc.cpp").startsWith("//{_simpleSpawn_}\n"))

        // A getter body and a header declaration are edited by hand before the rerun.
        File(source).writeText(cpp.replace("return env->GetIntField(jobj,jfid);", "return env->GetIntField(jobj,jfid); // edited"))
        File(header).writeText(read(header).replace("::jint f_x();", "::jint f_x(); // edited"))
        // Adding static unit() and instance label() forces new members to merge into the edited
        // files.
        buildJava(POINT.replace("//more", "public static int unit() { return 1; } public String label() { return \"p\"; }"), CALC)
        main()
        for (file in listOf(header, source)) {
            val text = read(file)
            assertTrue(text.contains("// edited"), text)
            // Exactly one //{_static_} section must exist, and it must hold the new static unit().
            assertEquals(1, text.split("//{_static_}").size - 1, text)
            assertTrue(text.substringAfter("//{_static_}").contains("//{_tag_}unit()int\n"), text)
        }
        assertTrue(read(source).contains("return env->CallStaticIntMethod(jcls,jmid);"))
        // label() returns String, so the Point header now includes String's proxy header right
        // before the namespace.
        assertTrue(read(header).contains("#include \"inc/proxy/headers/java/lang/String.h\"\nnamespace"), read(header))

        // A further run on unchanged input must leave every generated file's text identical.
        val before = generatedFiles()
        main()
        assertEquals(before, generatedFiles())
    }
}
