/*
 * A single parameter, printed as its type, a space and its name.
 */
package bluebox.jnihelper.cpp

class CodeFunParam(
    var type: CodeType = CodeType("", ""),
    var name: String = ""
) : Code {
    /**
     * Builds the CodeType from a single type string.
     */
    constructor(cppType:String, name: String = ""):this(CodeType(cppType), name)

    override fun generateCode(printer: CodePrinter) {
        generateCode(printer, false)
    }

    fun generateCode(printer: CodePrinter, useNativeType: Boolean) {
        printer.print(if (useNativeType) type.cppNativeType else type.cppType)
        printer.print(" ")
        printer.print(name)
    }

    /**
     * Only the type takes part in equality and hashing, and the name is ignored. Two parameter
     * lists that differ only in parameter names therefore compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CodeFunParam
        if (type != other.type) return false
        return true
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }

    /**
     * The type is copied through type.copy(), and the name string is reused.
     */
    fun copy(): CodeFunParam {
        return CodeFunParam(type.copy(), name)
    }
}
