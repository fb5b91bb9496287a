/*
 * Wraps a node in braces and indents its contents by four spaces.
 */
package bluebox.jnihelper.cpp

import kotlin.reflect.KProperty

class CodeBlock<T : Code>(
    val inner: T,
    private val retraction: Int = 4
) : Code {

    /**
     * Lets a property delegate to this block with `by`, yielding the wrapped node.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return inner
    }

    override fun generateCode(printer: CodePrinter) {
        printer.println("{")
        printer.addRetraction()
        inner.generateCode(printer)
        // Outdenting before the closing brace strips the trailing indent after the inner newline,
        // so the brace lines up with the opening line.
        printer.reduceRetraction()
        printer.print("}")
    }
}
