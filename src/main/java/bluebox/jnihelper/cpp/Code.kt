/*
 * Renders a code node to text, starting indented, and drops the indent left after the final
 * newline.
 */
package bluebox.jnihelper.cpp

interface Code {
    fun generateCode(printer: CodePrinter)

    fun generateCode(retraction: Int = 0): String{
        val printer = CodePrinter(retraction)
        generateCode(printer)
        printer.deleteLastChar(retraction)
        return printer.toString()
    }
}
