/*
 * Builds a C++ header that declares proxy classes for one Java class found by reflection, and
 * holds it in codeList until spawn writes it under proxy/headers. The init block puts each
 * declared method, constructor and field accessor into an instance map or a static map, keyed by
 * the member's tag, and gathers the include lines their types need. If a header already exists and
 * was not made in simple mode, its text is split at the //{_instance_}, //{_static_} and //{_tag_}
 * markers and merged with the current members. Otherwise a whole new header is laid out.
 */
package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.Environment
import bluebox.jnihelper.JavaTool
import bluebox.jnihelper.cpp.Code
import bluebox.jnihelper.cpp.CodeList
import bluebox.jnihelper.cpp.CodePrinter
import bluebox.jnihelper.cpp.CodeRetraction
import bluebox.jnihelper.cpp.CodeText
import bluebox.jnihelper.cpp.CodeType
import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList

/**
 * The existing header is read during construction, so spawn should follow before anything else
 * rewrites that file. simpleSpawn skips all members and marks the output so that a later full run
 * rebuilds the header instead of merging it.
 */
class CodeProxyHeader
constructor(
    env:Environment,
    javaClassName:String,
    simpleSpawn:Boolean = false
) : Code{
    private val includePath:String = env.includePath + "proxy.h"
    // The path mirrors the package, relative to the working directory: a.b.C maps to
    // proxy/headers/a/b/C.h.
    private val file:File = File("proxy/headers/${javaClassName.replace(".","/")}.h")
    private val codeList  = CodeList()

    override fun generateCode(printer: CodePrinter) =codeList.generateCode(printer)

    // mkdirs is needed because nested package folders may not exist yet; writeText replaces the
    // old header that init merged from.
    fun spawn(){
        file.parentFile.mkdirs()
        file.writeText(this.generateCode())
    }

    // Class.getName already returns array names as descriptors such as [I, so only other names go
    // through toSignature. When getIncludeCode returns null, nothing is added. The trailing
    // newline is kept so the entry can later be matched word for word against old header text, and
    // the set drops duplicates.
    private fun addInclude(env:Environment,includes:HashSet<String>,otherJavaClassName:String){
        val otherJavaClassSignature = if(otherJavaClassName.startsWith("["))
            otherJavaClassName
        else
            CodeType.toSignature(otherJavaClassName)

        val include = CodeType.getIncludeCode(otherJavaClassSignature,env.includePath)
        if(include != null){
            includes.add("${include}\n")
        }
    }

    init {
        val includes = HashSet<String>()

        val clazz = JavaTool.forName(env.classLoader,javaClassName)
        val staticMethods = HashMap<String,CodeProxyHeaderFunMsg>()
        val instanceMethods = HashMap<String,CodeProxyHeaderFunMsg>()

        val lastName = javaClassName.substringAfterLast(".")

        if(!simpleSpawn){
            // Counts members per name and parameter list, ignoring the return type that follows
            // the last ')'.
            val tagMap = HashMap<String,Int>()
                clazz.declaredMethods.forEach{
                    val returnName = it.returnType.name
                    addInclude(env,includes,returnName)
                    val codeFunMsg = CodeProxyHeaderFunMsg(it,env)
                    it.parameters.forEach{
                        val parameterName = it.type.name
                        addInclude(env,includes,parameterName)
                    }
                    // overloads sharing a name and parameter list get a numeric prefix
                    val key = codeFunMsg.tag.substringBeforeLast(")")
                    // Example: get(int) returning int and get(int) returning Object share the key
                    // get(int. The first gets 0 and stays m_get; the second gets 1 and becomes
                    // m1_get, so the C++ names differ.
                    val prefix = tagMap.getOrDefault(key,-1) + 1
                    tagMap[key] = prefix
                    codeFunMsg.addPrefix(prefix)
                    if(Modifier.isStatic(it.modifiers)) {
                        staticMethods[codeFunMsg.tag] = codeFunMsg
                    }else{
                        instanceMethods[codeFunMsg.tag] = codeFunMsg
                    }
                }

                clazz.declaredConstructors.forEach{
                    it.parameters.forEach{
                        val parameterName = it.type.name
                        addInclude(env,includes,parameterName)
                    }
                    val codeFunMsg = CodeProxyHeaderFunMsg(it,env)
                    // Constructors count as static members because they are declared on the C_
                    // class as newObj.
                    staticMethods[codeFunMsg.tag] = codeFunMsg
                }

                clazz.declaredFields.forEach{
                    val typeName = it.type.name
                    addInclude(env,includes,typeName)

                    // Each field yields a setter and a getter with distinct tags, both named
                    // f_<field> and told apart only by their parameters.
                    val codeFunMsgSetter = CodeProxyHeaderFunMsg(it,env,true)
                    if(Modifier.isStatic(it.modifiers)) {
                        staticMethods[codeFunMsgSetter.tag] = codeFunMsgSetter
                    }else{
                        instanceMethods[codeFunMsgSetter.tag] = codeFunMsgSetter
                    }

                    val codeFunMsgGetter = CodeProxyHeaderFunMsg(it,env,false)
                    if(Modifier.isStatic(it.modifiers)) {
                        staticMethods[codeFunMsgGetter.tag] = codeFunMsgGetter
                    }else{
                        instanceMethods[codeFunMsgGetter.tag] = codeFunMsgGetter
                    }
                }
            // Members that mention the class itself added its own include, which is removed so the
            // header does not include itself.
            includes.remove("${CodeType.getIncludeCode(CodeType.toSignature(javaClassName),env.includePath)}\n")
        }


        val text = if(file.exists()) file.readText() else ""
        // merge with an existing header: keep entries whose tag still exists, prepend new declarations
        if(file.exists() && !simpleSpawn && !text.startsWith("//{_simpleSpawn_}")){
            // The markers are used up by these splits and written back below in front of each
            // section.
            val readyCode = text.substringBefore("//{_instance_}")
            val instanceCode = text.substringAfter("//{_instance_}")
                .substringBefore("//{_static_}")
            val staticCode = text.substringAfter("//{_static_}")

            // Only includes missing from the whole old text are added, placed just before the
            // first namespace line.
            val newIncludes = includes.filter { !text.contains(it) }.joinToString("")
            codeList.add(CodeText(readyCode.replaceFirst("namespace jnihelper::proxy::", "${newIncludes}namespace jnihelper::proxy::")))
            val instanceCodeList = LinkedList<Code>()
            // Piece 0 is the text before the first tag. Each later piece is one entry: a tag line,
            // a declaration line, then the rest of the text up to the next tag.
            val instanceTexts = instanceCode.split("//{_tag_}")
            codeList.add(CodeText("//{_instance_}"+instanceTexts[0]))
            for(it in instanceTexts.drop(1)){
                val tag = it.substringBefore("\n")
                val funCodeMsg = it.substringAfter("\n").substringBefore("\n")
                val other = it.substringAfter("\n").substringAfter("\n")
                // Entries whose tag no longer matches a member are dropped. Removing every tag
                // seen leaves only new members in the map.
                if(instanceMethods.containsKey(tag))
                    instanceCodeList.add(CodeText("//{_tag_}${tag}\n${funCodeMsg}\n${other}"))
                instanceMethods.remove(tag)
            }
            // The list is built back to front with addFirst. The final order is CodeRetraction(8),
            // each new declaration with ';', CodeRetraction(-8), then the kept entries, so new
            // members come first in reverse map order.
            instanceCodeList.addFirst(CodeRetraction(-8))
            for(it in instanceMethods.entries){
                instanceCodeList.addFirst(CodeText(";\n"))
                instanceCodeList.addFirst(it.value)
            }
            instanceCodeList.addFirst(CodeRetraction(8))
            codeList.addAll(instanceCodeList)

            val staticCodeList = LinkedList<Code>()
            val staticTexts = staticCode.split("//{_tag_}")
            codeList.add(CodeText("//{_static_}"+staticTexts[0]))
            // Same merge as the instance section; the last entry's trailing text runs to the end
            // of the file.
            for(it in staticTexts.drop(1)){
                val tag = it.substringBefore("\n")
                val funCodeMsg = it.substringAfter("\n").substringBefore("\n")
                val other = it.substringAfter("\n").substringAfter("\n")
                if(staticMethods.containsKey(tag))
                    staticCodeList.add(CodeText("//{_tag_}${tag}\n${funCodeMsg}\n${other}"))
                staticMethods.remove(tag)
            }
            staticCodeList.addFirst(CodeRetraction(-8))
            for(it in staticMethods.entries){
                staticCodeList.addFirst(CodeText(";\n"))
                staticCodeList.addFirst(it.value)
            }
            staticCodeList.addFirst(CodeRetraction(8))
            codeList.addAll(staticCodeList)
        }else{
            // Fresh layout; the marker makes a later full run take this branch again instead of
            // merging.
            if(simpleSpawn)
                codeList.add(CodeText("//{_simpleSpawn_}\n"))
            codeList.add(CodeText("// This file is generated automatically.\n"))
            codeList.add(CodeText("#pragma once\n#include \"${includePath}\"\n"))
            for(it in includes){
                codeList.add(CodeText(it))
            }
            // The namespace follows the package: for a.b.C it is jnihelper::proxy::a::b.
            codeList.add(CodeText("namespace jnihelper::proxy::${javaClassName.substringBeforeLast(".").replace(".","::")} {\n\n"))
            codeList.add(CodeRetraction())
            // O_<name> carries the instance members. C_<name> below carries the static members and
            // constructors. The //{_instance_} and //{_static_} markers after each constructor
            // declaration are what the merge path splits on.
            codeList.add(CodeText("class O_$lastName: public ::jnihelper::JavaObject{\n"))
            codeList.add(CodeText("public:\n"))
            codeList.add(CodeRetraction())
            codeList.add(CodeText("O_$lastName(::jnihelper::JavaClassSupplier cls, ::jobject jobj, ::jboolean isGlobal=false);\n" +
                    "//{_instance_}\n"))
            for(it in instanceMethods.entries){
                codeList.add(it.value)
                codeList.add(CodeText(";\n"))
            }
            codeList.add(CodeRetraction(-4))
            codeList.add(CodeText("};\n\n"))

            codeList.add(CodeText("class C_$lastName: public JavaClass<O_$lastName>{\n"))
            codeList.add(CodeText("public:\n"))
            codeList.add(CodeRetraction())
            codeList.add(CodeText("C_$lastName(::jnihelper::Env& env);\n" +
                    "//{_static_}\n"))
            for(it in staticMethods.entries){
                codeList.add(it.value)
                codeList.add(CodeText(";\n"))
            }
            codeList.add(CodeRetraction(-4))
            codeList.add(CodeText("};\n\n"))
            codeList.add(CodeRetraction(-4))
            codeList.add(CodeText("}"))
            }
    }
}
