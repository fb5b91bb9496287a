/*
 * Accumulates output text and an indent prefix that is written after every newline. isLineStart
 * records whether the builder ends right after a newline, so indent changes can also fix the
 * indent already written on the current line.
 */
package bluebox.jnihelper.cpp

class CodePrinter(retraction: Int = 0) {
    private val prefix:StringBuilder = StringBuilder()
    private val builder = StringBuilder()
    private var isLineStart = true

    init {
        addRetraction(retraction)
    }

    fun addRetraction(count: Int = 4){
        val addPrefix = StringBuilder()
        for (i in 0 until count) {
            addPrefix.append(" ")
        }
        prefix.append(addPrefix)
        // At line start, the new spaces are also appended to the indent already written.
        if(isLineStart) builder.append(addPrefix)
    }

    fun reduceRetraction(count: Int = 4){
        prefix.delete(prefix.length - count, prefix.length)
        // count must not exceed the prefix length, or delete throws; at line start, the written
        // indent shrinks as well.
        if(isLineStart) deleteLastChar(count)
    }

    fun println(text: String = "") {
        print(text)
        print("\n")
        isLineStart = true
    }

    fun print(text: String) {
        // With prefix "  ", print("a\nb") appends "a\n  b\n  " and then trims prefix plus newline,
        // leaving "a\n  b"; isLineStart becomes false.
        if(text.contains("\n")){
            isLineStart = text.endsWith("\n")
            text.lines().forEach {
                builder.append(it)
                builder.append("\n")
                builder.append(prefix)
            }
            builder.delete(builder.length - prefix.length - 1, builder.length)
        }else {
            builder.append(text)
        }
    }

    fun deleteLastChar(count: Int = 1){
        // A count larger than the builder length makes delete throw.
        if (count <= 0) return
        builder.delete(builder.length - count, builder.length)
    }

    override fun toString(): String {
        return builder.toString()
    }
}
