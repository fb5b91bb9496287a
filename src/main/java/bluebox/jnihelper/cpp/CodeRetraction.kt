/*
 * Changes the printer's indent: a positive count indents, and a zero or negative count outdents by
 * its magnitude.
 */
package bluebox.jnihelper.cpp

class CodeRetraction(val count: Int = 4): Code {
    override fun generateCode(printer: CodePrinter) {
        if (count > 0) {
            printer.addRetraction(count)
        } else {
            printer.reduceRetraction(-count)
        }
    }
}
