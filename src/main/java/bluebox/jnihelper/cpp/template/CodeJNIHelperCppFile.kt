package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.Environment
import bluebox.jnihelper.searchBrackets
import bluebox.jnihelper.cpp.Code
import bluebox.jnihelper.cpp.CodeList
import bluebox.jnihelper.cpp.CodePrinter
import bluebox.jnihelper.cpp.CodeText
import java.io.File

/**
 * Merges an existing .cpp with the current native methods, keeping user bodies; builds a fresh
 * file when none exists.
 */
class CodeJNIHelperCppFile(env: Environment, javaClassName: String) : Code {
    private val includePath = "${env.includePath}jni/headers/${javaClassName.replace(".","/")}.h"
    /**
     * Relative to the working directory, not to includePath.
     */
    private val file = File( "jni/sources/${javaClassName.replace(".","/")}.cpp")
    private val codeList = CodeList().apply {
        if (file.exists()){
            /*
            There are 3 data sources:
                1. nativeMethods -> ArrayList<CodeJNIHelperFunMsg>
                2. nativeMethodTagMap(key: tag, value: nativeMethod) -> HashMap<String, CodeJNIHelperFunMsg>
                3. file content(split by "//{_tag_}") -> List<String>
                    0: start, other: tag\n code
            Functions whose tag is only in the file are kept behind a "//deleted: {tag}" comment,
            functions whose tag is only in nativeMethods are generated new.
            */
            val nativeMethods = env.jniNativeMethods[javaClassName]!!
            val nativeMethodTagMap = HashMap<String, CodeJNIHelperFunMsg>()
            // Element 0 is everything before the first marker; every later element begins with its
            // tag line.
            val fileContent = file.readText().split("//{_tag_}")  //0: start, 1: fun1 tag and content, 2: fun2 tag and etc...

            //To find out which functions are new and which are deleted.
            val fileFunTagSet = HashSet<String>()
            val deletedFunTagSet = HashSet<String>()
            val newFunTagSet = HashSet<String>()

            // The file's prefix is kept verbatim.
            add(CodeText(fileContent[0]))
            for (idx in 1..fileContent.lastIndex) {
                val myTag = fileContent[idx].substringBefore("\n")       //custom tag of the function, no user need to care about it
                fileFunTagSet.add(myTag)
            }
            // Becomes file tags minus current tags: functions that no longer exist.
            deletedFunTagSet.addAll(fileFunTagSet)
            // Becomes current tags minus file tags: functions not yet written.
            newFunTagSet.addAll( nativeMethods.map { it.tag })
            for(nativeMethod in nativeMethods){
                if (deletedFunTagSet.contains(nativeMethod.tag)){
                    deletedFunTagSet.remove(nativeMethod.tag)
                }
                nativeMethodTagMap[nativeMethod.tag] = nativeMethod
            }
            for(tag in fileFunTagSet){
                if (newFunTagSet.contains(tag)){
                    newFunTagSet.remove(tag)
                }
            }
            // New functions go right after the prefix, before existing ones; HashSet order means
            // their order between runs is not fixed.
            for(tag in newFunTagSet){
                val newNativeMethod = nativeMethodTagMap[tag]!!
                add(CodeJNIHelperFun(newNativeMethod))
            }
            for (idx in 1..fileContent.lastIndex) {
                val myTag = fileContent[idx].substringBefore("\n")       //custom tag of the function, no user need to care about it
                val myCode = fileContent[idx].substringAfter("\n")       //including function "{}"

                val brackets = searchBrackets(myCode, '{','}')
                // +2 skips the opening brace and the character after it.
                val funBody = myCode.substring(brackets.first + 2, brackets.second)
                val other = myCode.substring(brackets.second + 1)  //all things out of "{}"

                // The marker and tag line are not re-emitted, so a deleted function stays as plain
                // text and is no longer tracked on later runs.
                if(deletedFunTagSet.contains(myTag)) {
                    add(CodeText("//deleted: ${myTag}\n"))
                    add(CodeText(myCode.substring(0, brackets.first)))
                    add(CodeText("{\n${funBody}}"))
                    add(CodeText("\n${other}"))
                }else{
                    // The header is regenerated from the current method; only the body is kept.
                    add(CodeJNIHelperFun(nativeMethodTagMap[myTag]!!, funBody))
                    add(CodeText(other))
                }
            }
        }else{
        /*
            Code:
                #include "includePath"
                namespace jnihelper::jni{
                    <codes>
                }
        */
            //generate code from scratch
            add(CodeText("// This file is generated automatically.\n"))
            add(CodeText(
                    "#include \"${includePath}\"\n" +
                    "namespace jnihelper::jni {\n\n"
            ))
            // Throws if the class has no headers.
            for (header in env.jniHeaders[javaClassName]!!){
                add(CodeJNIHelperFun(header))
                add(CodeText("\n"))
            }
            add(CodeText("\n}"))

        }
    }
    override fun generateCode(printer: CodePrinter){
        for(code in codeList){
            // Functions in this file are printed with native types.
            if(code is CodeJNIHelperFun){
                code.generateCode(printer, true)
            }else {
                code.generateCode(printer)
            }
        }
    }

    fun spawn(){
        // Overwrites any existing file.
        file.parentFile.mkdirs()
        file.writeText(generateCode())
    }
}
