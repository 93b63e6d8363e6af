/*
 * Stand-in for the native engine library ezhelplib, which is the maker's and is not part of this
 * project. The engine would drive EzHelpLib's parts for the counsellor; this stand-in only gives
 * each part's native Load() and Free() a body that does nothing, so the Java side can run.
 */
#include <jni.h>

#define PART(name) \
    JNIEXPORT void JNICALL Java_com_brariro_ezhelp_lib_##name##_Load(JNIEnv *env, jobject self) {} \
    JNIEXPORT void JNICALL Java_com_brariro_ezhelp_lib_##name##_Free(JNIEnv *env, jobject self) {}

PART(EzHelpLib)
PART(EzHelpLibHttp)
PART(EzHelpLibSysInfo)
PART(EzHelpLibAppMgr)
PART(EzHelpLibFileMgr)
PART(EzHelpLibRemote)
