/*
 * Emits raw text, and embedded newlines pick up the printer's current indent.
 */
package bluebox.jnihelper.cpp

class CodeText(
    var code: String = ""
) : Code {
    override fun generateCode(printer: CodePrinter) {
        printer.print(code)
    }

}
