package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.cpp.Code
import bluebox.jnihelper.cpp.CodePrinter

class CodeJNIHelperFun(
    val msg: CodeJNIHelperFunMsg,
    var code: String? = null
): Code {
    override fun generateCode(printer: CodePrinter){
        return generateCode(printer, false)
    }
    fun generateCode(printer: CodePrinter, useNativeType: Boolean){
        msg.generateCode(printer, useNativeType).apply {
            printer.println("{")
            printer.addRetraction()
            if (code == null){
                // The set removes duplicate IMPORT lines when parameters share a type, but the
                // order in which they are printed is not fixed.
                val importSet = HashSet<String>()
                importSet.add("IMPORT(${msg.javaClassName.substringBeforeLast(".").replace(".","::")}," +
                    "${msg.javaClassName.substringAfterLast(".")})")
                // The first two parameters are skipped because they are the env pointer and the
                // this object or class, and a signature longer than one character excludes
                // primitives.
                for (param in msg.params.drop(2)) {
                    if (param.type.signature.length > 1) {
                        importSet.add(param.type.getImportCode() ?: continue)
                    }
                }

                printer.println("Env env(envPtr);")
            //import
                for (import in importSet) {
                    printer.println(import)
                }
            //package
                if (! isStatic()) {
                    printer.println("auto thisObj=${msg.javaClassName.substringAfterLast(".")}.package(n_thisObj);")
                }
                // The local name drops the first two characters, so "n_value" becomes "value".
                for (param in msg.params.drop(2)) {
                    printer.println(
                        param.type.getPackageCode(param.name.substring(2), param.name)
                            ?: continue
                    )
                }
            //implement
                printer.println("//TODO: Implement the function here")
            }else {
                // Indentation is reduced because the stored body keeps its own indentation.
                printer.reduceRetraction()
                printer.print(code!!)
                printer.addRetraction()
            }
            printer.reduceRetraction()
            printer.print("}")
        }
    }

    fun isStatic(): Boolean{
        // Only the second parameter's C++ type decides whether the function is static.
        return msg.params[1].type.cppType == "::jclass"
    }
}
