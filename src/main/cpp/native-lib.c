#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DEFAULT_LICENSE_URL "http://localhost:8080/"

/* The licence server's URL: the setting selvorix.license.url, else the default. */
static jstring license_url(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "selvorix.license.url"), (*env)->NewStringUTF(env, DEFAULT_LICENSE_URL));
}

JNIEXPORT jstring JNICALL Java_com_selvorix_core_NativeCore_ActivateSdkLog(JNIEnv *env, jclass clazz) {
    return license_url(env);
}

/* Appends name=value, the value percent-encoded, to out. */
static char *append_field(char *out, const char *name, const char *value) {
    size_t len = out ? strlen(out) : 0;
    out = realloc(out, len + strlen(name) + 3 * strlen(value) + 3);
    char *p = out + len;
    p += sprintf(p, "%s%s=", len ? "&" : "", name);
    for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
        if ((*c >= 'A' && *c <= 'Z') || (*c >= 'a' && *c <= 'z') || (*c >= '0' && *c <= '9') || strchr("-_.~", *c))
            *p++ = (char) *c;
        else
            p += sprintf(p, "%%%02X", *c);
    }
    *p = '\0';
    return out;
}

/* Opens a TCP connection to host:port, or returns -1. */
static int open_connection(const char *host, const char *port) {
    struct addrinfo hints = {0}, *addresses, *a;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0) return -1;
    int fd = -1;
    for (a = addresses; a; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(addresses);
    if (fd >= 0) {
        struct timeval timeout = {10, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    }
    return fd;
}

/* Posts the licence key and the app's package name to the licence server; its answer, or null. */
JNIEXPORT jstring JNICALL Java_com_selvorix_core_system_api_LicenseVerifier_Check(JNIEnv *env, jobject thiz,
        jobject context, jstring licenseKey) {
    jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getPackageName", "()Ljava/lang/String;");
    jstring packageName = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jstring urlString = license_url(env);
    const char *url = (*env)->GetStringUTFChars(env, urlString, NULL);
    const char *key = (*env)->GetStringUTFChars(env, licenseKey, NULL);
    const char *package = (*env)->GetStringUTFChars(env, packageName, NULL);

    /* http://host[:port][/path] */
    char host[256], port[16] = "80", path[1024] = "/";
    const char *scheme = strstr(url, "://");
    const char *rest = scheme ? scheme + 3 : url;
    size_t hostLength = strcspn(rest, ":/");
    snprintf(host, sizeof host, "%.*s", (int) hostLength, rest);
    rest += hostLength;
    if (*rest == ':') {
        size_t portLength = strcspn(++rest, "/");
        snprintf(port, sizeof port, "%.*s", (int) portLength, rest);
        rest += portLength;
    }
    if (*rest == '/') snprintf(path, sizeof path, "%s", rest);

    char *body = append_field(append_field(NULL, "license_key", key), "package_name", package);
    (*env)->ReleaseStringUTFChars(env, urlString, url);
    (*env)->ReleaseStringUTFChars(env, licenseKey, key);
    (*env)->ReleaseStringUTFChars(env, packageName, package);

    jstring answer = NULL;
    int fd = open_connection(host, port);
    if (fd >= 0) {
        size_t bodyLength = strlen(body);
        char *request = malloc(bodyLength + strlen(path) + strlen(host) + strlen(port) + 160);
        int requestLength = sprintf(request, "POST %s HTTP/1.0\r\nHost: %s:%s\r\n"
                "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n%s",
                path, host, port, bodyLength, body);
        char *response = NULL;
        size_t received = 0;
        if (send(fd, request, requestLength, MSG_NOSIGNAL) == requestLength) {
            char chunk[4096];
            ssize_t n;
            size_t bodyStart = 0;
            long contentLength = -1;
            /* to the end of the stream, or of the body that Content-Length announces */
            while ((contentLength < 0 || received < bodyStart + contentLength)
                    && (n = recv(fd, chunk, sizeof chunk, 0)) > 0) {
                response = realloc(response, received + n + 1);
                memcpy(response + received, chunk, n);
                received += n;
                response[received] = '\0';
                char *headersEnd = bodyStart ? NULL : strstr(response, "\r\n\r\n");
                if (headersEnd) {
                    bodyStart = headersEnd + 4 - response;
                    char *header = strcasestr(response, "\r\nContent-Length:");
                    if (header && header < headersEnd) contentLength = strtol(header + 17, NULL, 10);
                }
            }
            if (bodyStart) {
                if (contentLength >= 0 && bodyStart + contentLength < received) response[bodyStart + contentLength] = '\0';
                answer = (*env)->NewStringUTF(env, response + bodyStart);
            }
        }
        close(fd);
        free(response);
        free(request);
    }
    free(body);
    return answer;
}
