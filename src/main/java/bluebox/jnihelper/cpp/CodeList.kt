/*
 * A sequence of nodes rendered one after another with nothing inserted between them.
 */
package bluebox.jnihelper.cpp

class CodeList : ArrayList<Code>(), Code {
    override fun generateCode(printer: CodePrinter) {
        forEach{
            it.generateCode(printer)
        }
    }

    /**
     * Maps the index of each node that is an instance of type to that node. Searching CodeText in
     * [text, block, text] gives keys 0 and 2, and no matches give an empty map.
     */
    fun <T: Code> search(type: Class<T>): HashMap<Int, T>{
        val rst = HashMap<Int, T>()
        forEachIndexed { index, code ->
            if(type.isInstance(code)){
                @Suppress("UNCHECKED_CAST")
                rst[index] = code as T
            }
        }
        return rst
    }
}
