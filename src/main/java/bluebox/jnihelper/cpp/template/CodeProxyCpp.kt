/*
 * Generates C++ source for a JNI proxy of one Java class and writes it to proxy/sources/<package
 * path>.cpp, either fresh or merged into a file a previous run produced. The constructor reflects
 * over the class's declared methods, constructors and fields, builds one CodeProxyCppFunMsg per
 * member, and sorts them by tag into an instance map and a static map. It then appends text
 * pieces, CodeProxyCppFunMsg entries and CodeRetraction steps to a single CodeList in output
 * order. generateCode only replays that list into a printer, and spawn renders it and overwrites
 * the file, so all decisions are made at construction time.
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
 * Builds the whole output during construction; simpleSpawn skips reflection, so the generated file
 * then holds only the preamble and empty //{_instance_} and //{_static_} sections, headed by a
 * //{_simpleSpawn_} marker line.
 */
class CodeProxyCpp(env: Environment, javaClassName:String,simpleSpawn:Boolean = false) : Code {
    /**
     * Plain string concatenation, so env.includePath must already end with a path separator for
     * the #include to resolve.
     */
    private val includePath = env.includePath + "proxy.h"
    /**
     * Relative path, resolved by java.io.File against the working directory; for example
     * com.example.Foo maps to proxy/sources/com/example/Foo.cpp.
     */
    private val file = File("proxy/sources/" + javaClassName.replace(".", "/") + ".cpp")
    /**
     * Ordered sequence of everything to print; pieces are only ever appended, so the order of add
     * calls below is the order of the generated text.
     */
    private val codeList = CodeList()

    init {
        // Both maps are keyed by tag, so two members with the same tag keep only the one put last.
        val clazz = JavaTool.forName(env.classLoader, javaClassName)
        val staticMethods = HashMap<String, CodeProxyCppFunMsg>()
        val instanceMethods = HashMap<String, CodeProxyCppFunMsg>()
        val lastName = javaClassName.substringAfterLast(".")
        // With simpleSpawn both maps stay empty, which leaves every member loop below without
        // work.
        if (!simpleSpawn) {
            // Counts members per tag stem so that overloads can be told apart.
            val tagMap = HashMap<String, Int>()
            for (method in clazz.declaredMethods) {
                val isStatic = Modifier.isStatic(method.modifiers)
                val codeFunMsg = CodeProxyCppFunMsg(method, env, isStatic)
                // overloads sharing the same tag up to the closing parenthesis get increasing prefixes
                val key = codeFunMsg.tag.substringBeforeLast(")")
                // The first member seen for a stem gets prefix 0 (default -1 plus 1), the next 1,
                // and so on; three overloads with one stem get 0, 1 and 2, in the order
                // declaredMethods returns them, which reflection does not fix.
                val prefix = tagMap.getOrDefault(key, -1) + 1
                tagMap[key] = prefix
                codeFunMsg.addPrefix(prefix)
                // Instance methods are kept apart because their C++ bodies read the jobject, while
                // static ones read the jclass.
                if (isStatic) {
                    staticMethods[codeFunMsg.tag] = codeFunMsg
                } else {
                    instanceMethods[codeFunMsg.tag] = codeFunMsg
                }
            }
            // Constructors get no prefix and always go into the static map, since their bodies use
            // the class handle to call NewObject.
            for (constructor in clazz.declaredConstructors) {
                val codeFunMsg = CodeProxyCppFunMsg(constructor, env)
                staticMethods[codeFunMsg.tag] = codeFunMsg
            }
            // Each field yields two entries, a setter (true) and a getter (false), filed as static
            // or instance by the field's own modifier.
            for (field in clazz.declaredFields) {
                val isStatic = Modifier.isStatic(field.modifiers)
                // The setter is created first; if both entries produced the same tag, the getter
                // would replace it in the map.
                val codeFunMsgSetter = CodeProxyCppFunMsg(field, env, true, isStatic)
                if (isStatic) {
                    staticMethods[codeFunMsgSetter.tag] = codeFunMsgSetter
                } else {
                    instanceMethods[codeFunMsgSetter.tag] = codeFunMsgSetter
                }
                val codeFunMsgGetter = CodeProxyCppFunMsg(field, env, false, isStatic)
                if (isStatic) {
                    staticMethods[codeFunMsgGetter.tag] = codeFunMsgGetter
                } else {
                    instanceMethods[codeFunMsgGetter.tag] = codeFunMsgGetter
                }
            }
        }
        // A missing file reads as empty text, which sends control to the fresh branch below.
        val text = if (file.exists()) file.readText() else ""
        // Merging happens only for a file that exists, when this run reflects members, and when
        // the file was not itself written in simpleSpawn mode; in every other case the file's
        // content is regenerated from scratch and a later spawn overwrites it.
        if (file.exists() && !simpleSpawn && !text.startsWith("//{_simpleSpawn_}")) {
            // Everything before the first //{_instance_} marker is kept verbatim; if the marker is
            // absent, substringBefore returns the whole text and the sections below come out
            // empty.
            val readyCode = text.substringBefore("//{_instance_}")
            // The instance section runs from //{_instance_} to //{_static_}, and the static
            // section is all text after //{_static_}.
            val instanceCode = text.substringAfter("//{_instance_}").substringBefore("//{_static_}")
            val staticCode = text.substringAfter("//{_static_}")
            codeList.add(CodeText(readyCode))
            val instanceCodeList = LinkedList<Code>()
            instanceCode.split("//{_tag_}").let {
                // it[0] is the text between the section marker and the first //{_tag_} marker; the
                // marker itself was consumed by substringAfter, so it is put back here.
                codeList.add(CodeText("//{_instance_}" + it[0]))
                it.drop(1).forEach {
                    // A tagged block is read as three parts: the first line is the tag, the next
                    // line is kept as funCodeMsg, and the rest is the hand-kept body.
                    val tag = it.substringBefore("\n")
                    val funCodeMsg = it.substringAfter("\n").substringBefore("\n")
                    val other = it.substringAfter("\n").substringAfter("\n")
                    // A block survives only while its tag still names a current member; blocks for
                    // members that no longer exist are dropped.
                    if (instanceMethods.containsKey(tag)) {
                        instanceCodeList.add(CodeText("//{_tag_}${tag}\n${funCodeMsg}\n${other}"))
                    }
                    // Removal happens whether or not the block was kept, so afterwards the map
                    // holds only members with no block in the file yet, and only those get fresh
                    // bodies below.
                    instanceMethods.remove(tag)
                }
            }
            // The kept blocks are followed by this step and the -4 step added after the new
            // members.
            instanceCodeList.add(CodeRetraction(4))
            // New members are appended to codeList immediately, so in the merged file they come
            // right after the section header and before the kept blocks, which are added later;
            // their order follows HashMap iteration, not declaration order.
            instanceMethods.forEach { (_, code) ->
                codeList.add(code)
                // The CodeRetraction() after the brace pairs with the CodeRetraction(-4) after the
                // body; keep them paired so the closing brace is printed at the same level as the
                // opening line.
                codeList.add(CodeText("{\n"))
                codeList.add(CodeRetraction())
                when (code.type) {
                    // The Java method name is everything after the first underscore of code.name,
                    // e.g. a name of the form p_run looks up run; with no underscore the whole
                    // name is used, as substringAfter returns the input when the delimiter is
                    // missing.
                    CodeProxyCppFunMsg.Type.Method -> {
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jmethodID jmid=env->GetMethodID(cls.get(),"${code.name.substringAfter("_")}","${code.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->CallByteMethod(jobj,jmid${code.generateActualParams()});"
                                    "C" -> "return env->CallCharMethod(jobj,jmid${code.generateActualParams()});"
                                    "D" -> "return env->CallDoubleMethod(jobj,jmid${code.generateActualParams()});"
                                    "F" -> "return env->CallFloatMethod(jobj,jmid${code.generateActualParams()});"
                                    "I" -> "return env->CallIntMethod(jobj,jmid${code.generateActualParams()});"
                                    "J" -> "return env->CallLongMethod(jobj,jmid${code.generateActualParams()});"
                                    "S" -> "return env->CallShortMethod(jobj,jmid${code.generateActualParams()});"
                                    "V" -> "env->CallVoidMethod(jobj,jmid${code.generateActualParams()});"
                                    "Z" -> "return env->CallBooleanMethod(jobj,jmid${code.generateActualParams()});"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->CallObjectMethod(jobj,jmid${code.generateActualParams()})};"
                                }
                            )
                        )
                    }
                    // The Java field name is code.name with its first two characters removed; a
                    // name shorter than two characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    CodeProxyCppFunMsg.Type.Getter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jfieldID jfid=env->GetFieldID(cls.get(),"${name}","${code.returnType.signature}");
"""
                            )
                        )
                        // No V case is needed because a field cannot be void, so every other
                        // signature falls to the object case.
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->GetByteField(jobj,jfid);"
                                    "C" -> "return env->GetCharField(jobj,jfid);"
                                    "D" -> "return env->GetDoubleField(jobj,jfid);"
                                    "F" -> "return env->GetFloatField(jobj,jfid);"
                                    "I" -> "return env->GetIntField(jobj,jfid);"
                                    "J" -> "return env->GetLongField(jobj,jfid);"
                                    "S" -> "return env->GetShortField(jobj,jfid);"
                                    "Z" -> "return env->GetBooleanField(jobj,jfid);"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->GetObjectField(jobj,jfid)};"
                                }
                            )
                        )
                    }
                    // The field type comes from the setter's only parameter, so params must hold
                    // at least one entry or indexing throws.
                    CodeProxyCppFunMsg.Type.Setter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jfieldID jfid=env->GetFieldID(cls.get(),"${name}","${code.params[0].type.signature}");
"""
                            )
                        )
                        // Primitive values are passed straight through, while an object parameter
                        // is unwrapped with .get() to pass its raw handle to SetObjectField.
                        codeList.add(
                            CodeText(
                                when (code.params[0].type.signature) {
                                    "B" -> "env->SetByteField(jobj,jfid,${code.params[0].name});"
                                    "C" -> "env->SetCharField(jobj,jfid,${code.params[0].name});"
                                    "D" -> "env->SetDoubleField(jobj,jfid,${code.params[0].name});"
                                    "F" -> "env->SetFloatField(jobj,jfid,${code.params[0].name});"
                                    "I" -> "env->SetIntField(jobj,jfid,${code.params[0].name});"
                                    "J" -> "env->SetLongField(jobj,jfid,${code.params[0].name});"
                                    "S" -> "env->SetShortField(jobj,jfid,${code.params[0].name});"
                                    "Z" -> "env->SetBooleanField(jobj,jfid,${code.params[0].name});"
                                    else -> "env->SetObjectField(jobj,jfid,${code.params[0].name}.get());"
                                }
                            )
                        )
                    }
                    else -> throw RuntimeException("unknown type")
                }
                // Closes the body opened above: newline, undo the indent step, then the closing
                // brace.
                codeList.add(CodeText("\n"))
                codeList.add(CodeRetraction(-4))
                codeList.add(CodeText("}\n"))
            }
            instanceCodeList.add(CodeRetraction(-4))
            // Kept blocks are appended only now, after the new instance members.
            codeList.addAll(instanceCodeList)
            val staticCodeList = LinkedList<Code>()
            // Same three-part parsing as for the instance section, applied to the static section.
            staticCode.split("//{_tag_}").let {
                codeList.add(CodeText("//{_static_}" + it[0]))
                it.drop(1).forEach {
                    val tag = it.substringBefore("\n")
                    val funCodeMsg = it.substringAfter("\n").substringBefore("\n")
                    val other = it.substringAfter("\n").substringAfter("\n")
                    if (staticMethods.containsKey(tag)) {
                        staticCodeList.add(CodeText("//{_tag_}${tag}\n${funCodeMsg}\n${other}"))
                    }
                    staticMethods.remove(tag)
                }
            }
            instanceCodeList.add(CodeRetraction(4))
            // New static members, constructors among them, follow the static header and precede
            // the kept static blocks added at the end.
            staticMethods.forEach { (_, code) ->
                codeList.add(code)
                codeList.add(CodeText("{\n"))
                codeList.add(CodeRetraction())
                when (code.type) {
                    // Constructor bodies use impl and the jclass from get() instead of a jobject.
                    CodeProxyCppFunMsg.Type.Constructor -> {
                        // JNI constructors are named <init> and return void, so the part after the
                        // last closing parenthesis is replaced with V; a signature
                        // (ILjava/lang/String;)Lcom/x/Foo; becomes (ILjava/lang/String;)V. The
                        // braces build the proxy object from impl and the new jobject.
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jmethodID jmid=env->GetMethodID(jcls,"<init>","${
                                    code.signature.substringBeforeLast(")")
                                })V");
return {impl,env->NewObject(jcls,jmid${code.generateActualParams()})};"""
                            )
                        )
                    }
                    // Static calls go through GetStaticMethodID and the CallStatic family on the
                    // jclass; the name is again everything after the first underscore of
                    // code.name.
                    CodeProxyCppFunMsg.Type.Method -> {
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jmethodID jmid=env->GetStaticMethodID(jcls,"${code.name.substringAfter("_")}","${code.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->CallStaticByteMethod(jcls,jmid${code.generateActualParams()});"
                                    "C" -> "return env->CallStaticCharMethod(jcls,jmid${code.generateActualParams()});"
                                    "D" -> "return env->CallStaticDoubleMethod(jcls,jmid${code.generateActualParams()});"
                                    "F" -> "return env->CallStaticFloatMethod(jcls,jmid${code.generateActualParams()});"
                                    "I" -> "return env->CallStaticIntMethod(jcls,jmid${code.generateActualParams()});"
                                    "J" -> "return env->CallStaticLongMethod(jcls,jmid${code.generateActualParams()});"
                                    "S" -> "return env->CallStaticShortMethod(jcls,jmid${code.generateActualParams()});"
                                    "V" -> "env->CallStaticVoidMethod(jcls,jmid${code.generateActualParams()});"
                                    "Z" -> "return env->CallStaticBooleanMethod(jcls,jmid${code.generateActualParams()});"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->CallStaticObjectMethod(jcls,jmid${code.generateActualParams()})};"
                                }
                            )
                        )
                    }
                    // Static getters drop the first two characters of code.name as instance
                    // getters do, but look the field up with GetStaticFieldID.
                    CodeProxyCppFunMsg.Type.Getter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jfieldID jfid=env->GetStaticFieldID(jcls,"${name}","${code.returnType.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->GetStaticByteField(jcls,jfid);"
                                    "C" -> "return env->GetStaticCharField(jcls,jfid);"
                                    "D" -> "return env->GetStaticDoubleField(jcls,jfid);"
                                    "F" -> "return env->GetStaticFloatField(jcls,jfid);"
                                    "I" -> "return env->GetStaticIntField(jcls,jfid);"
                                    "J" -> "return env->GetStaticLongField(jcls,jfid);"
                                    "S" -> "return env->GetStaticShortField(jcls,jfid);"
                                    "Z" -> "return env->GetStaticBooleanField(jcls,jfid);"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->GetStaticObjectField(jcls,jfid)};"
                                }
                            )
                        )
                    }
                    // As with instance setters, params[0] supplies both the field type and the
                    // value, with object values unwrapped through .get().
                    CodeProxyCppFunMsg.Type.Setter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jfieldID jfid=env->GetStaticFieldID(jcls,"${name}","${code.params[0].type.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.params[0].type.signature) {
                                    "B" -> "env->SetStaticByteField(jcls,jfid,${code.params[0].name});"
                                    "C" -> "env->SetStaticCharField(jcls,jfid,${code.params[0].name});"
                                    "D" -> "env->SetStaticDoubleField(jcls,jfid,${code.params[0].name});"
                                    "F" -> "env->SetStaticFloatField(jcls,jfid,${code.params[0].name});"
                                    "I" -> "env->SetStaticIntField(jcls,jfid,${code.params[0].name});"
                                    "J" -> "env->SetStaticLongField(jcls,jfid,${code.params[0].name});"
                                    "S" -> "env->SetStaticShortField(jcls,jfid,${code.params[0].name});"
                                    "Z" -> "env->SetStaticBooleanField(jcls,jfid,${code.params[0].name});"
                                    else -> "env->SetStaticObjectField(jcls,jfid,${code.params[0].name}.get());"
                                }
                            )
                        )
                    }
                }
                codeList.add(CodeText("\n"))
                codeList.add(CodeRetraction(-4))
                codeList.add(CodeText("}\n"))
            }
            instanceCodeList.add(CodeRetraction(-4))
            codeList.addAll(staticCodeList)
        } else {
            // Builds the C++ names from the package and simple name: com.example.Foo gives
            // jnihelper::proxy::com::example::O_Foo and ::C_Foo. With no package,
            // substringBeforeLast returns the whole name, giving jnihelper::proxy::Foo::O_Foo.
            val objectName =
                "jnihelper::proxy::" + javaClassName.substringBeforeLast(".").replace(".", "::") + "::O_" + lastName
            val className =
                "jnihelper::proxy::" + javaClassName.substringBeforeLast(".").replace(".", "::") + "::C_" + lastName
            // The marker must stay the very first text, since the merge check above tests it with
            // startsWith.
            if (simpleSpawn) {
                codeList.add(CodeText("//{_simpleSpawn_}\n"))
            }
            codeList.add(CodeText("// This file is generated automatically.\n"))
            // proxy.h comes first, then the include code CodeType derives from this class's own
            // signature.
            codeList.add(CodeText("#pragma once\n#include \"${includePath}\"\n"))
            codeList.add(
                CodeText(CodeType.getIncludeCode(CodeType.toSignature(javaClassName), env.includePath) + "\n")
            )
            // Specializes getFullName for the object type to return the slash form of the class
            // name, e.g. com/example/Foo, which the C_ constructor below passes to FindClass.
            codeList.add(
                CodeText(
                    """
template<>
constexpr inline const char* ::jnihelper::getFullName<${objectName}>(){
    return "${javaClassName.replace(".", "/")}";
}
"""
                )
            )
            // The object wrapper's constructor only forwards the class supplier, handle and global
            // flag to JavaObject.
            codeList.add(
                CodeText(
                    """${objectName}::O_${lastName}(::jnihelper::JavaClassSupplier cls, ::jobject jobj, ::jboolean isGlobal):
    ::jnihelper::JavaObject(cls,jobj,isGlobal){}
"""
                )
            )
            // The class wrapper resolves its jclass once through FindClass(getFullName()), relying
            // on the specialization emitted above.
            codeList.add(
                CodeText(
                    """${className}::C_${lastName}(::jnihelper::Env& env):
    ::jnihelper::JavaClass<${objectName}>(env, env->FindClass(getFullName())){}

"""
                )
            )
            // Section markers must be written exactly as the merge branch searches for them,
            // otherwise the next run cannot split the file.
            codeList.add(CodeText("//{_instance_}\n"))
            // These instance templates match those of the merge branch, so a new member gets the
            // same body whether the file is fresh or merged.
            instanceMethods.forEach { (_, code) ->
                codeList.add(code)
                codeList.add(CodeText("{\n"))
                codeList.add(CodeRetraction())
                when (code.type) {
                    CodeProxyCppFunMsg.Type.Method -> {
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jmethodID jmid=env->GetMethodID(cls.get(),"${code.name.substringAfter("_")}","${code.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->CallByteMethod(jobj,jmid${code.generateActualParams()});"
                                    "C" -> "return env->CallCharMethod(jobj,jmid${code.generateActualParams()});"
                                    "D" -> "return env->CallDoubleMethod(jobj,jmid${code.generateActualParams()});"
                                    "F" -> "return env->CallFloatMethod(jobj,jmid${code.generateActualParams()});"
                                    "I" -> "return env->CallIntMethod(jobj,jmid${code.generateActualParams()});"
                                    "J" -> "return env->CallLongMethod(jobj,jmid${code.generateActualParams()});"
                                    "S" -> "return env->CallShortMethod(jobj,jmid${code.generateActualParams()});"
                                    "V" -> "env->CallVoidMethod(jobj,jmid${code.generateActualParams()});"
                                    "Z" -> "return env->CallBooleanMethod(jobj,jmid${code.generateActualParams()});"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->CallObjectMethod(jobj,jmid${code.generateActualParams()})};"
                                }
                            )
                        )
                    }
                    CodeProxyCppFunMsg.Type.Getter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jfieldID jfid=env->GetFieldID(cls.get(),"${name}","${code.returnType.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->GetByteField(jobj,jfid);"
                                    "C" -> "return env->GetCharField(jobj,jfid);"
                                    "D" -> "return env->GetDoubleField(jobj,jfid);"
                                    "F" -> "return env->GetFloatField(jobj,jfid);"
                                    "I" -> "return env->GetIntField(jobj,jfid);"
                                    "J" -> "return env->GetLongField(jobj,jfid);"
                                    "S" -> "return env->GetShortField(jobj,jfid);"
                                    "Z" -> "return env->GetBooleanField(jobj,jfid);"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->GetObjectField(jobj,jfid)};"
                                }
                            )
                        )
                    }
                    CodeProxyCppFunMsg.Type.Setter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=cls.getEnv();
::jobject jobj=get();
::jfieldID jfid=env->GetFieldID(cls.get(),"${name}","${code.params[0].type.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.params[0].type.signature) {
                                    "B" -> "env->SetByteField(jobj,jfid,${code.params[0].name});"
                                    "C" -> "env->SetCharField(jobj,jfid,${code.params[0].name});"
                                    "D" -> "env->SetDoubleField(jobj,jfid,${code.params[0].name});"
                                    "F" -> "env->SetFloatField(jobj,jfid,${code.params[0].name});"
                                    "I" -> "env->SetIntField(jobj,jfid,${code.params[0].name});"
                                    "J" -> "env->SetLongField(jobj,jfid,${code.params[0].name});"
                                    "S" -> "env->SetShortField(jobj,jfid,${code.params[0].name});"
                                    "Z" -> "env->SetBooleanField(jobj,jfid,${code.params[0].name});"
                                    else -> "env->SetObjectField(jobj,jfid,${code.params[0].name}.get());"
                                }
                            )
                        )
                    }
                    else -> throw RuntimeException("unknown type")
                }
                codeList.add(CodeText("\n"))
                codeList.add(CodeRetraction(-4))
                codeList.add(CodeText("}\n"))
            }
            // Everything after this marker is read back as the static section on the next merge.
            codeList.add(CodeText("//{_static_}\n"))
            // Static entries here include constructors, methods and static field accessors,
            // printed in HashMap iteration order.
            staticMethods.forEach { (_, code) ->
                codeList.add(code)
                codeList.add(CodeText("{\n"))
                codeList.add(CodeRetraction())
                when (code.type) {
                    // Same <init> rewrite as the merge branch: the return part of the signature is
                    // replaced by V before the lookup.
                    CodeProxyCppFunMsg.Type.Constructor -> {
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jmethodID jmid=env->GetMethodID(jcls,"<init>","${
                                    code.signature.substringBeforeLast(")")
                                })V");
return {impl,env->NewObject(jcls,jmid${code.generateActualParams()})};"""
                            )
                        )
                    }
                    CodeProxyCppFunMsg.Type.Method -> {
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jmethodID jmid=env->GetStaticMethodID(jcls,"${code.name.substringAfter("_")}","${code.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->CallStaticByteMethod(jcls,jmid${code.generateActualParams()});"
                                    "C" -> "return env->CallStaticCharMethod(jcls,jmid${code.generateActualParams()});"
                                    "D" -> "return env->CallStaticDoubleMethod(jcls,jmid${code.generateActualParams()});"
                                    "F" -> "return env->CallStaticFloatMethod(jcls,jmid${code.generateActualParams()});"
                                    "I" -> "return env->CallStaticIntMethod(jcls,jmid${code.generateActualParams()});"
                                    "J" -> "return env->CallStaticLongMethod(jcls,jmid${code.generateActualParams()});"
                                    "S" -> "return env->CallStaticShortMethod(jcls,jmid${code.generateActualParams()});"
                                    "V" -> "env->CallStaticVoidMethod(jcls,jmid${code.generateActualParams()});"
                                    "Z" -> "return env->CallStaticBooleanMethod(jcls,jmid${code.generateActualParams()});"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->CallStaticObjectMethod(jcls,jmid${code.generateActualParams()})};"
                                }
                            )
                        )
                    }
                    CodeProxyCppFunMsg.Type.Getter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jfieldID jfid=env->GetStaticFieldID(jcls,"${name}","${code.returnType.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.returnType.signature) {
                                    "B" -> "return env->GetStaticByteField(jcls,jfid);"
                                    "C" -> "return env->GetStaticCharField(jcls,jfid);"
                                    "D" -> "return env->GetStaticDoubleField(jcls,jfid);"
                                    "F" -> "return env->GetStaticFloatField(jcls,jfid);"
                                    "I" -> "return env->GetStaticIntField(jcls,jfid);"
                                    "J" -> "return env->GetStaticLongField(jcls,jfid);"
                                    "S" -> "return env->GetStaticShortField(jcls,jfid);"
                                    "Z" -> "return env->GetStaticBooleanField(jcls,jfid);"
                                    else -> "return {::jnihelper::JavaClassSupplier(env,env->FindClass(\"${code.returnType.signature.removeSurrounding("L", ";")}\")),env->GetStaticObjectField(jcls,jfid)};"
                                }
                            )
                        )
                    }
                    CodeProxyCppFunMsg.Type.Setter -> {
                        val name = code.name.substring(2)
                        codeList.add(
                            CodeText(
                                """::jnihelper::Env& env=impl.getEnv();
::jclass jcls=get();
::jfieldID jfid=env->GetStaticFieldID(jcls,"${name}","${code.params[0].type.signature}");
"""
                            )
                        )
                        codeList.add(
                            CodeText(
                                when (code.params[0].type.signature) {
                                    "B" -> "env->SetStaticByteField(jcls,jfid,${code.params[0].name});"
                                    "C" -> "env->SetStaticCharField(jcls,jfid,${code.params[0].name});"
                                    "D" -> "env->SetStaticDoubleField(jcls,jfid,${code.params[0].name});"
                                    "F" -> "env->SetStaticFloatField(jcls,jfid,${code.params[0].name});"
                                    "I" -> "env->SetStaticIntField(jcls,jfid,${code.params[0].name});"
                                    "J" -> "env->SetStaticLongField(jcls,jfid,${code.params[0].name});"
                                    "S" -> "env->SetStaticShortField(jcls,jfid,${code.params[0].name});"
                                    "Z" -> "env->SetStaticBooleanField(jcls,jfid,${code.params[0].name});"
                                    else -> "env->SetStaticObjectField(jcls,jfid,${code.params[0].name}.get());"
                                }
                            )
                        )
                    }
                }
                codeList.add(CodeText("\n"))
                codeList.add(CodeRetraction(-4))
                codeList.add(CodeText("}\n"))
            }
        }

    }

    /**
     * Only replays the list built in the constructor; calling it twice prints the same text twice
     * into the printer.
     */
    override fun generateCode(printer: CodePrinter) {
        codeList.generateCode(printer)
    }

    /**
     * Each call overwrites the file completely; hand edits survive only through the merge
     * performed when the object was constructed.
     */
    fun spawn() {
        // Creates missing parent directories; a file at proxy/sources/Foo.cpp, for a class with no
        // package, still has proxy/sources as its parent.
        file.parentFile.mkdirs()
        // Renders the list through the no-argument generateCode and writes the result with the
        // platform default charset of writeText.
        file.writeText(generateCode())
    }
}
