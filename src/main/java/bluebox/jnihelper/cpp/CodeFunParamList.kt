/*
 * An ordered parameter list. It prints as a parenthesised, comma-separated declaration and builds
 * a signature by joining the type signatures with bare commas. Equality goes element by element
 * through CodeFunParam equality, so names are ignored.
 */
package bluebox.jnihelper.cpp

class CodeFunParamList : ArrayList<CodeFunParam>(),Code {
    fun getSignature():String{
        if(isEmpty()){
            return "()"
        }else{
            return "(" + joinToString(separator = ",") { it.type.signature } + ")"
        }
    }

    override fun generateCode(printer: CodePrinter) {
        generateCode(printer, false)
    }

    fun generateCode(printer: CodePrinter, useNativeType: Boolean) {
        if (isEmpty()) {
            printer.print("()")
        } else {
            printer.print("(")
            // Every parameter is followed by ", ", and the last two characters are then removed.
            // Two params print as "(int a, int b)" with no trailing separator.
            forEach {
                it.generateCode(printer, useNativeType)
                printer.print(", ")
            }
            printer.deleteLastChar(2)
            printer.print(")")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CodeFunParamList

        if (size != other.size) return false

        for (i in indices) {
            if (this[i] != other[i]) {
                return false
            }
        }
        return true
    }

    /**
     * ArrayList's hash combines the element hashes, which are type hashes, so it stays consistent
     * with equals.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }

    /**
     * Deep copy: each parameter is copied, so editing the copy leaves this list unchanged.
     */
    fun copy():CodeFunParamList{
        val rst =CodeFunParamList()
        forEach {
            rst.add(it.copy())
        }
        return rst
    }

}
