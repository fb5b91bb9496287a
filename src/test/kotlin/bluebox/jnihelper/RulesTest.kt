/*
 * Unit tests for type mapping and bracket matching. The first test maps JVM signatures to their
 * C++ wrapper, Java and native types, converts the Java names back to the same signature, and
 * checks the code that unwraps a parameter. The second checks that bracket search ignores braces
 * inside string literals and fails on an unclosed block.
 */
package bluebox.jnihelper

import bluebox.jnihelper.cpp.CodeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class RulesTest {
    @Test
    fun signaturesParseToTypesAndBack() {
        // A cleaned directory with a config and an empty headers folder is prepared before
        // Environment() is built.
        cleanWorkingDirectory()
        writeConfig()
        File("headers").mkdirs()
        val env = Environment()
        // signature to cppType, javaType, cppNativeType, and the code that wraps a parameter v
        val cases = listOf(
            listOf("I", "::jint", "int", "::jint", null),
            listOf("[J", "::jnihelper::LongArray", "long[]", "::jlongArray",
                "auto v=::jnihelper::LongArray(env,0).package((jarray)n_v);"),
            listOf("[[I", "::jnihelper::Array<::jnihelper::IntArray>", "int[][]", "jobjectArray",
                "auto v=::jnihelper::IntArray(env,0).array().package((jarray)n_v);"),
            listOf("Ljava/lang/String;", "::jnihelper::proxy::java::lang::O_String", "java.lang.String", "::jobject",
                "auto v=String.package(n_v);"),
            listOf("[Ljava/lang/String;", "::jnihelper::Array<::jnihelper::proxy::java::lang::O_String>",
                "java.lang.String[]", "jobjectArray", "auto v=String.array().package(n_v);")
        )
        for ((signature, cppType, javaType, nativeType, packageCode) in cases) {
            val type = env.parseSignature(signature!!)
            assertEquals(listOf(cppType, javaType, nativeType), listOf(type.cppType, type.javaType, type.cppNativeType))
            assertEquals(signature, CodeType.toSignature(javaType!!))
            assertEquals(signature, env.parseJavaType(javaType).signature)
            assertEquals(packageCode, type.getPackageCode("v"))
        }
        // java.lang.String, the only class named in the cases, ends up in simpleProxy.
        assertEquals(setOf("java.lang.String"), env.simpleProxy)
    }

    @Test
    fun searchBracketsSkipsStringsAndNeedsAClosingBracket() {
        val code = "int f(){ s = \"}{\\\"}\"; if (x) { y(); } }\nrest"
        // The literal holds }{ and an escaped quote, neither of which counts, so the match runs
        // from the first { to the last }.
        assertEquals(code.indexOf('{') to code.lastIndexOf('}'), searchBrackets(code, '{', '}'))
        // An outer block that never closes throws instead of returning a partial match.
        assertThrows<RuntimeException> { searchBrackets("void g(){ if (x) { y(); }", '{', '}') }
    }
}
