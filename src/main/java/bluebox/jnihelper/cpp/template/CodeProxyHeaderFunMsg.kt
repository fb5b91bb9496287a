/*
 * Describes one C++ declaration in a proxy header for a Java method, a constructor or a field
 * accessor, built by reflection. Each constructor fills a tag that names the member uniquely.
 * CodeProxyHeader keys its maps on that tag and matches it against the //{_tag_} line that
 * generateCode prints first. generateCode then prints the return type, the name and the
 * parameters, leaving the semicolon to the caller.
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

class CodeProxyHeaderFunMsg:Code{
    /**
     * Not set in this class; when true, the declaration starts with inline.
     */
    var isInline:Boolean = false
    val tag:String
    var name:String
        private set
    val returnType:CodeType
    val params = CodeFunParamList()

    constructor(method: Method,env:Environment){
        // Example: String foo(int[] a) gets the tag foo([I)java.lang.String.
        tag = "${method.name}(${method.parameters.joinToString(",") { it.type.name }})${method.returnType.name}"
        name = "m_${method.name}"
        returnType = env.parseJavaType(method.returnType.name)
        for(param in method.parameters){
            val p = CodeFunParam()
            // Parameter.getName gives arg0, arg1 and so on unless the class file kept its
            // parameter names.
            p.name = param.name
            p.type = env.parseJavaType(param.type.name)
            params.add(p)
        }
    }

    constructor(constructor: Constructor<*>,env:Environment){
        tag = "<init>(${constructor.parameters.joinToString(",") { it.type.name }})${constructor.declaringClass.name}"
        name = "newObj"
        returnType = env.parseJavaType(constructor.declaringClass.name)
        for(param in constructor.parameters){
            val p = CodeFunParam()
            p.name = param.name
            p.type = env.parseJavaType(param.type.name)
            params.add(p)
        }
    }

    constructor(field: Field, env:Environment, isSetter:Boolean = false){
        // Example: int count gives count[setter]:int and count[getter]:int. Both print as f_count,
        // and the setter takes value and returns void.
        tag = "${field.name}[${if(isSetter) "setter" else "getter" }]:${field.type.name}"
        name = "f_${field.name}"
        if(isSetter){
            val p = CodeFunParam()
            p.name = "value"
            p.type = env.parseJavaType(field.type.name)
            params.add(p)
            returnType = CodeType("void","void")
        }else {
            returnType = env.parseJavaType(field.type.name)
        }
    }

    override fun generateCode(printer: CodePrinter) {
        printer.println("//{_tag_}${tag}")
        if(isInline) printer.print("inline ")
        printer.print(returnType.cppType)
        printer.print(" ")
        printer.print(name)
        params.generateCode(printer)
    }

    fun addPrefix(number:Int){
        // Only method names, which start with m, may take a prefix; newObj and f_ names throw.
        if(name[0] != 'm') throw RuntimeException("prefix only for method")
        else{
            // Number 0 leaves the first overload as m_foo; 1 turns m_foo into m1_foo.
            if(number == 0) return
            val s = name.substring(if(name[1] == '_') 1 else 2)
            name = "m${number}${s}"
        }
    }

}
