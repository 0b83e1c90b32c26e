/*
 * Stand-in for the host engine's native library (not the real one): the JNI
 * bodies of the connector's native methods, each forwarding to a static Java
 * method of com.cytetro.lassopro.Engine.
 */
#include <jni.h>

static jobjectArray storeManExecute(JNIEnv *env, jstring query)
{
	jclass engine = (*env)->FindClass(env, "com/cytetro/lassopro/Engine");
	jmethodID method;

	if (engine == NULL) return NULL;
	method = (*env)->GetStaticMethodID(env, engine, "storeManExecute", "(Ljava/lang/String;)[[Ljava/lang/String;");
	if (method == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, engine, method, query);
}

JNIEXPORT jobjectArray JNICALL Java_com_cytetro_jdbc_JDBCLoader_StoreManExecute(JNIEnv *env, jclass loader, jstring query)
{
	return storeManExecute(env, query);
}

JNIEXPORT jobjectArray JNICALL Java_com_cytetro_jdbc_JDBCDataSource_StoreManExecute(JNIEnv *env, jobject module, jstring query)
{
	return storeManExecute(env, query);
}

JNIEXPORT void JNICALL Java_com_cytetro_jdbc_JDBCDataSource_registerJDBCModule(JNIEnv *env, jobject module,
	jstring driverClass, jstring function, jint flags)
{
	jclass engine = (*env)->FindClass(env, "com/cytetro/lassopro/Engine");
	jmethodID method;

	if (engine == NULL) return;
	method = (*env)->GetStaticMethodID(env, engine, "registerModule", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V");
	if (method == NULL) return;
	(*env)->CallStaticVoidMethod(env, engine, method, module, driverClass, function, flags);
}
