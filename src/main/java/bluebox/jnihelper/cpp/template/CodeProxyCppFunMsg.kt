/*
 * Describes one proxied Java member, which can be a method, a constructor, a field getter or a
 * field setter, taken from reflection. Each constructor derives a readable tag, a C++ name and a
 * prefix naming the class's C_ or O_ proxy scope. It also derives the C++ return and parameter
 * types and a JNI signature. generateCode prints the tagged C++ declaration head, and the other
 * helpers adjust the name or build call arguments.
 */
package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.Environment
import bluebox.jnihelper.cpp.Code
import bluebox.jnihelper.cpp.CodeFunParam
import bluebox.jnihelper.cpp.CodeFunParamList
import bluebox.jnihelper.cpp.CodePrinter
import bluebox.jnihelper.cpp.CodeType
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * ```
 * //{_tag_}getName()java.lang.String
 * return-type prefix-function-name([param-type-list])
 * ```
 */
class CodeProxyCppFunMsg : Code {
    val tag: String
    var name: String
        private set
    val returnType: CodeType
    val params: CodeFunParamList = CodeFunParamList()
    val prefix: String
    val signature: String

    val type: Type

    enum class Type {
        Method, Constructor, Setter, Getter,
    }

    override fun generateCode(printer: CodePrinter) {
        printer.println("//{_tag_}$tag")
        printer.print(returnType.cppType)
        printer.print(" ")
        printer.print("$prefix$name")
        params.generateCode(printer)
    }

    fun generateActualParams(): String {
        return if (params.isEmpty()) "" else params.joinToString(",") {
            it.name + (if (it.type.signature.length == 1) "" else ".get()")
        }.let { ",$it" }
    }

    /**
     * Only names starting with 'm' are allowed, and number 0 leaves the name unchanged. "m_foo"
     * has lpos 1 and becomes "m2_foo"; applying number 3 to "m2_foo" uses lpos 2 and gives
     * "m3_foo".
     */
    fun addPrefix(number: Int) {
        if (name[0] != 'm') {
            throw RuntimeException("prefix only for method")
        }
        if (number == 0) {
            return
        }
        val lpos = if (name[1] == '_') 1 else 2
        val pureName = name.substring(lpos)
        name = "m$number$pureName"
    }

    constructor(method: Method, env: Environment, isStatic: Boolean) {
        type = Type.Method
        // For class "a.b.Foo" a static method gets the prefix "jnihelper::proxy::a::b::C_Foo::",
        // and an instance method gets "::O_Foo::" instead.
        prefix = "jnihelper::proxy::${method.declaringClass.name.substringBeforeLast(".").replace(".", "::")}" +
                (if (isStatic) "::C_" else "::O_") + "${method.declaringClass.name.substringAfterLast(".")}::"
        tag = "${method.name}(${method.parameters.joinToString(",") { it.type.name }})${method.returnType.name}"
        name = "m_${method.name}"

        returnType = env.parseJavaType(method.returnType.name)
        method.parameters.forEach {
            val param = CodeFunParam()
            param.name = it.name
            param.type = env.parseJavaType(it.type.name)
            params.add(param)
        }

        signature = "(${params.joinToString("") { it.type.signature }})${returnType.signature}"
    }


    /**
     * Constructors always use the C_ scope and the name "newObj". They return the declaring class
     * type, but their JNI signature ends in V.
     */
    constructor(constructor: Constructor<*>, env: Environment) {
        type = Type.Constructor
        prefix = "jnihelper::proxy::${constructor.declaringClass.name.substringBeforeLast(".").replace(".", "::")}" +
                "::C_${constructor.declaringClass.name.substringAfterLast(".")}"+ "::"
        tag = "<init>(${constructor.parameters.joinToString(",") { it.type.name }})${constructor.declaringClass.name}"
        name = "newObj"

        returnType = env.parseJavaType(constructor.declaringClass.name)
        constructor.parameters.forEach {
            val param = CodeFunParam()
            param.name = it.name
            param.type = env.parseJavaType(it.type.name)
            params.add(param)
        }

        signature = "(${params.joinToString("") { it.type.signature }})V"
    }

    constructor(field: Field, env: Environment, isSetter: Boolean, isStatic: Boolean) {
        type = if (isSetter) Type.Setter else Type.Getter
        prefix = "jnihelper::proxy::${field.declaringClass.name.substringBeforeLast(".").replace(".", "::")}" +
                (if (isStatic) "::C_" else "::O_") + "${field.declaringClass.name.substringAfterLast(".")}::"
        tag = "${field.name}[${if (isSetter) "setter" else "getter"}]:${field.type.name}"
        name = "f_${field.name}"
        // A setter takes a single "value" parameter of the field's type and returns void. A getter
        // has no parameters, so its signature is "()" followed by the field type signature.
        if (isSetter) {
            params.add(CodeFunParam().also {
                it.name = "value"
                it.type = env.parseJavaType(field.type.name)
            })
            returnType = CodeType("void", "void")
        } else {
            returnType = env.parseJavaType(field.type.name)
        }

        signature = "(${params.joinToString("") { it.type.signature }})${returnType.signature}"
    }
}
