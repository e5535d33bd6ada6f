/*
 * libLua: JNI bridge between cc.sidi.SigmaScript.ScriptService and Lua 5.3.
 *
 * One lua_State per engine session (nativeOpenEngine .. nativeCloseEngine). Scripts run on the
 * service's handler thread inside nativeRunScript; every Lua function bound here calls back into
 * that call's ScriptService object. nativeStopScript may come from any thread at any time.
 */
#include <jni.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JFN(name) Java_cc_sidi_SigmaScript_ScriptService_##name
#define STOP_MSG   "Script stopped by user"
#define HOOK_COUNT 1000                 /* instructions between two checks of the stop flag */

static lua_State *g_L;                  /* engine state; the pointer is guarded by g_mtx */
static pthread_mutex_t g_mtx = PTHREAD_MUTEX_INITIALIZER;
static int g_stop;                      /* stop request, accessed atomically */
static int g_panic;                     /* set by the lua_atpanic handler */
static int g_errline = -1;              /* 0-based error line; survives nativeCloseEngine */
static int g_lineoff;                   /* '\n' count of the chunks run earlier this session */
static int g_runs;                      /* chunks run this session */
static int g_plots;                     /* plot handles given out this session */
static const char *g_chunk;             /* source name of the running chunk */
static char *g_last;                    /* last printed text (UTF-8) and its length */
static size_t g_lastlen;
static char *g_dir[4];                  /* script dir, app dir, tmp dir, native lib dir */
static JNIEnv *g_env;                   /* JNIEnv and ScriptService of the current call */
static jobject g_thiz;

void numopen(lua_State *L);                             /* luanum.c: ode, data, optim, lmath */

static int stopped(void) { return __atomic_load_n(&g_stop, __ATOMIC_SEQ_CST); }

/* ---- Java callbacks ------------------------------------------------------------------------ */

enum { M_PRINT, M_CLS, M_INPUT, M_TOAST, M_ALERT, M_DISP, M_VIBRATE, M_NOTIFY, M_PLAY, M_LOG,
       M_APPDIR, M_CREATEDIR, M_DIREXISTS, M_MEMUSAGE, M_MEMINFO, M_CPUINFO, M_CPUFREQ, M_TIC,
       M_TOC, M_SLEEP, M_PINIT, M_PSET, M_PCOUNT, M_PGET, M_PEVAL, M_PEVALF, M_PSOLVE,
       M_PLNEW, M_PLADD, M_PLREM, M_PLSET, M_PLUPDATE, M_PLSAVE, M_PLCLOSE, M_LIBPATH, M_COUNT };

#define JS "Ljava/lang/String;"
static struct { const char *name, *sig; jmethodID id; } jm[M_COUNT] = {
  { "print", "(" JS ")V" },           { "cls", "()V" },
  { "input", "(" JS ")" JS },         { "toast", "(" JS ")V" },
  { "alert", "(" JS JS ")V" },        { "disp", "(" JS JS ")V" },
  { "vibrate", "(J)V" },              { "notify", "(" JS JS ")V" },
  { "play", "(" JS "J)V" },           { "log", "(" JS ")V" },
  { "appdir", "()" JS },              { "createdir", "(" JS ")Z" },
  { "direxists", "(" JS ")Z" },       { "memusage", "()" JS },
  { "meminfo", "()" JS },             { "cpuinfo", "()" JS },
  { "cpufreq", "()" JS },             { "tic", "()V" },
  { "toc", "()J" },                   { "sleep", "(J)V" },
  { "parserInit", "()V" },            { "parserSet", "(" JS "D)V" },
  { "parserCount", "()I" },           { "parserGet", "(" JS ")D" },
  { "parserEval", "(" JS ")" JS },    { "parserEvalf", "(" JS "D)" JS },
  { "parserSolve", "(" JS ")" JS },   { "plotCreate", "(" JS ")V" },
  { "plotAdd", "([D[D" JS ")V" },     { "plotRem", "(" JS ")V" },
  { "plotSet", "(" JS JS JS ")V" },   { "plotUpdate", "()V" },
  { "plotSave", "(" JS ")V" },        { "plotClose", "()V" },
  { "libpath", "()" JS },
};

/* Looks up the method IDs on thiz's class; a missing method stays NULL. */
static void resolve(JNIEnv *e, jobject thiz)
{
  jclass c = (*e)->GetObjectClass(e, thiz);
  for (int i = 0; i < M_COUNT; i++) {
    jm[i].id = c ? (*e)->GetMethodID(e, c, jm[i].name, jm[i].sig) : NULL;
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); jm[i].id = NULL; }
  }
  if (c) (*e)->DeleteLocalRef(e, c);
}

/* Calls method m on g_thiz. Returns 0 with the result in *r, or -1 if the method is missing or
   a Java exception occurred (it is cleared, never left pending). */
static int jcall(int m, const jvalue *a, jvalue *r)
{
  JNIEnv *e = g_env;
  jvalue v;
  v.j = 0;
  if (!e || !jm[m].id) return -1;
  if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return -1; }  /* e.g. OOM building args */
  switch (jm[m].sig[strlen(jm[m].sig) - 1]) {
    case 'V': (*e)->CallVoidMethodA(e, g_thiz, jm[m].id, a); break;
    case 'Z': v.z = (*e)->CallBooleanMethodA(e, g_thiz, jm[m].id, a); break;
    case 'I': v.i = (*e)->CallIntMethodA(e, g_thiz, jm[m].id, a); break;
    case 'J': v.j = (*e)->CallLongMethodA(e, g_thiz, jm[m].id, a); break;
    case 'D': v.d = (*e)->CallDoubleMethodA(e, g_thiz, jm[m].id, a); break;
    default:  v.l = (*e)->CallObjectMethodA(e, g_thiz, jm[m].id, a); break;
  }
  if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return -1; }
  if (r) *r = v;
  return 0;
}

/* ---- string conversion (Lua bytes <-> Java UTF-16; invalid input becomes U+FFFD) --------- */

static jstring u2j(JNIEnv *e, const char *s, size_t n)
{
  jchar *o = malloc((n + 1) * sizeof(jchar));
  size_t i = 0, k = 0;
  jstring js;
  if (!o) return NULL;
  while (i < n) {
    unsigned c = (unsigned char)s[i];
    uint32_t u;
    int x = c < 0x80 ? 0 : c >= 0xC2 && c < 0xE0 ? 1 : c >= 0xE0 && c < 0xF0 ? 2 :
            c >= 0xF0 && c < 0xF5 ? 3 : -1;
    int ok = x >= 0 && i + x < n;
    u = x == 0 ? c : x == 1 ? c & 0x1F : x == 2 ? c & 0x0F : c & 0x07;
    for (int j = 1; ok && j <= x; j++) {
      unsigned d = (unsigned char)s[i + j];
      if ((d & 0xC0) != 0x80) ok = 0; else u = (u << 6) | (d & 0x3F);
    }
    if (ok && ((x == 2 && u < 0x800) || (x == 3 && (u < 0x10000 || u > 0x10FFFF)) ||
               (u >= 0xD800 && u < 0xE000))) ok = 0;          /* overlong, too big, surrogate */
    if (!ok) { o[k++] = 0xFFFD; i++; continue; }
    if (u >= 0x10000) { u -= 0x10000; o[k++] = 0xD800 | (u >> 10); o[k++] = 0xDC00 | (u & 0x3FF); }
    else o[k++] = (jchar)u;
    i += x + 1;
  }
  js = (*e)->NewString(e, o, (jsize)k);
  free(o);
  return js;
}

/* Java string -> malloc'd UTF-8 (NUL-terminated, length in *n); NULL string gives "". */
static char *j2u(JNIEnv *e, jstring s, size_t *n)
{
  jsize len = s ? (*e)->GetStringLength(e, s) : 0;
  const jchar *c = len > 0 ? (*e)->GetStringChars(e, s, NULL) : NULL;
  char *o = malloc(3 * (size_t)len + 1), *p = o;
  if (o && c) {
    for (jsize i = 0; i < len; i++) {
      uint32_t u = c[i];
      if (u >= 0xD800 && u < 0xDC00 && i + 1 < len && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
        u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
      else if (u >= 0xD800 && u < 0xE000) u = 0xFFFD;           /* unpaired surrogate */
      if (u < 0x80) *p++ = (char)u;
      else if (u < 0x800) { *p++ = 0xC0 | (u >> 6); *p++ = 0x80 | (u & 0x3F); }
      else if (u < 0x10000) { *p++ = 0xE0 | (u >> 12); *p++ = 0x80 | ((u >> 6) & 0x3F); *p++ = 0x80 | (u & 0x3F); }
      else { *p++ = 0xF0 | (u >> 18); *p++ = 0x80 | ((u >> 12) & 0x3F); *p++ = 0x80 | ((u >> 6) & 0x3F); *p++ = 0x80 | (u & 0x3F); }
    }
  }
  if (c) (*e)->ReleaseStringChars(e, s, c);
  if (!o) { if (n) *n = 0; return NULL; }
  *p = 0;
  if (n) *n = (size_t)(p - o);
  return o;
}

static void pushj(lua_State *L, JNIEnv *e, jstring s)   /* pushes a Java string, or nil for null */
{
  size_t n;
  char *t;
  if (!s) { lua_pushnil(L); return; }
  t = j2u(e, s, &n);
  if (t) lua_pushlstring(L, t, n); else lua_pushnil(L);
  free(t);
}

/* ---- Lua-side wrappers --------------------------------------------------------------------- */

/* Opens a JNI local frame for one callback. Lua errors are raised only before jbegin or after
   jend, so no local reference outlives its callback. */
static JNIEnv *jbegin(lua_State *L)
{
  JNIEnv *e = g_env;
  if (!e) luaL_error(L, "no script service");
  if ((*e)->PushLocalFrame(e, 16) != 0) { (*e)->ExceptionClear(e); luaL_error(L, "not enough memory"); }
  return e;
}

/* Closes the frame; raises the stop error if a stop came in meanwhile (blocking callbacks),
   and an error for a failed call that returns nothing. Returns nret. */
static int jend(lua_State *L, int ok, int m, int nret)
{
  (*g_env)->PopLocalFrame(g_env, NULL);
  if (stopped()) { lua_pushliteral(L, STOP_MSG); return lua_error(L); }
  if (ok < 0 && nret == 0) return luaL_error(L, "%s: Java call failed", jm[m].name);
  return nret;
}

static const char *nextsig(const char *s)               /* skips one JNI type in a signature */
{
  while (*s == '[') s++;
  if (*s == 'L') s = strchr(s, ';');
  return s + 1;
}

/* Replaces argument k by its text: numbers with integral values as "2" (not "2.0") so the Java
   side can parse curve numbers and sizes; nil/none gives "". */
static void tostr(lua_State *L, int k)
{
  if (lua_isnil(L, k)) lua_pushliteral(L, "");
  else if (lua_type(L, k) == LUA_TNUMBER) {
    lua_Number x = lua_tonumber(L, k);
    if (lua_isinteger(L, k)) lua_pushfstring(L, "%I", lua_tointeger(L, k));
    else if (x == floor(x) && fabs(x) < 1e15) lua_pushfstring(L, "%I", (lua_Integer)x);
    else { char b[64]; snprintf(b, sizeof b, "%.14g", x); lua_pushstring(L, b); }
  }
  else { luaL_checkstring(L, k); return; }
  lua_replace(L, k);
}

/* Replaces table argument k by a userdata holding its elements 1..#t as doubles. */
void todoubles(lua_State *L, int k)
{
  size_t n, i;
  double *d;
  luaL_checktype(L, k, LUA_TTABLE);
  n = lua_rawlen(L, k);
  d = lua_newuserdata(L, n * sizeof(double) + 1);
  for (i = 0; i < n; i++) {
    int isnum;
    lua_rawgeti(L, k, (lua_Integer)i + 1);
    d[i] = lua_tonumberx(L, -1, &isnum);
    if (!isnum) luaL_argerror(L, k, "table of numbers expected");
    lua_pop(L, 1);
  }
  lua_replace(L, k);
}

static jlong tolong(lua_Number x)                       /* clamped double -> jlong */
{
  if (x != x) return 0;
  if (x > 9.0e18) return (jlong)9000000000000000000LL;
  if (x < -9.0e18) return -(jlong)9000000000000000000LL;
  return (jlong)x;
}

/* Calls Java method m with the Lua arguments from index first on; the Java signature drives the
   conversion (String <- string/number, J/D <- number, double[] <- table of numbers; missing
   strings/numbers are "" and 0). Results: boolean/integer/number/string, nil after a failure. */
static int jinvoke(lua_State *L, int m, int first)
{
  const char *s, *rt;
  jvalue a[4], r;
  int k, n, ok, nret = 1;
  JNIEnv *e;

  for (s = jm[m].sig + 1, n = 0; *s != ')'; s = nextsig(s)) n++;
  lua_settop(L, first + n - 1);
  for (s = jm[m].sig + 1, k = first; *s != ')'; s = nextsig(s), k++) {   /* checks (may raise) */
    if (*s == 'L') tostr(L, k);
    else if (*s == '[') todoubles(L, k);
    else luaL_optnumber(L, k, 0);
  }
  e = jbegin(L);
  for (s = jm[m].sig + 1, k = first, n = 0; *s != ')'; s = nextsig(s), k++, n++) {
    if (*s == 'L') { size_t len; const char *t = lua_tolstring(L, k, &len); a[n].l = u2j(e, t, len); }
    else if (*s == '[') {
      jsize len = (jsize)(lua_rawlen(L, k) / sizeof(double));
      jdoubleArray arr = (*e)->NewDoubleArray(e, len);
      if (arr) (*e)->SetDoubleArrayRegion(e, arr, 0, len, lua_touserdata(L, k));
      a[n].l = arr;
    }
    else if (*s == 'J') a[n].j = tolong(lua_tonumber(L, k));
    else a[n].d = lua_tonumber(L, k);
  }
  ok = jcall(m, a, &r);
  rt = strchr(jm[m].sig, ')') + 1;
  if (*rt == 'V') nret = 0;
  else if (ok < 0) lua_pushnil(L);
  else if (*rt == 'Z') lua_pushboolean(L, r.z);
  else if (*rt == 'I') lua_pushinteger(L, r.i);
  else if (*rt == 'J') lua_pushinteger(L, (lua_Integer)r.j);
  else if (*rt == 'D') lua_pushnumber(L, r.d);
  else pushj(L, e, (jstring)r.l);
  return jend(L, ok, m, nret);
}

/* Generic binding: upvalues = method index, first Lua argument used. */
static int l_java(lua_State *L)
{
  return jinvoke(L, (int)lua_tointeger(L, lua_upvalueindex(1)),
                 (int)lua_tointeger(L, lua_upvalueindex(2)));
}

/* Sends text to the Java print callback and keeps it as the last print. */
static void out(lua_State *L, const char *s, size_t n)
{
  JNIEnv *e;
  jvalue a[1];
  char *t = malloc(n + 1);
  if (t) { memcpy(t, s, n); free(g_last); g_last = t; g_lastlen = n; }
  e = jbegin(L);
  a[0].l = u2j(e, s, n);
  jend(L, jcall(M_PRINT, a, NULL), M_PRINT, 0);
}

static int l_print(lua_State *L)                        /* print: as stock 5.3, to Java */
{
  int n = lua_gettop(L);
  luaL_Buffer b;
  size_t len;
  lua_getglobal(L, "tostring");
  luaL_buffinit(L, &b);
  for (int i = 1; i <= n; i++) {
    if (i > 1) luaL_addchar(&b, '\t');
    lua_pushvalue(L, n + 1);
    lua_pushvalue(L, i);
    lua_call(L, 1, 1);
    if (!lua_isstring(L, -1)) return luaL_error(L, "'tostring' must return a string to 'print'");
    luaL_addvalue(&b);
  }
  luaL_addchar(&b, '\n');
  luaL_pushresult(&b);
  const char *s = lua_tolstring(L, -1, &len);
  out(L, s, len);
  return 0;
}

static int l_write(lua_State *L)                        /* io.write: strings and numbers as stock */
{
  int n = lua_gettop(L);
  luaL_Buffer b;
  size_t len;
  luaL_buffinit(L, &b);
  for (int i = 1; i <= n; i++) {
    if (lua_type(L, i) == LUA_TNUMBER) {
      if (lua_isinteger(L, i)) lua_pushfstring(L, "%I", lua_tointeger(L, i));
      else { char t[64]; snprintf(t, sizeof t, LUA_NUMBER_FMT, (LUAI_UACNUMBER)lua_tonumber(L, i)); lua_pushstring(L, t); }
    }
    else { luaL_checklstring(L, i, NULL); lua_pushvalue(L, i); }
    luaL_addvalue(&b);
  }
  luaL_pushresult(&b);
  const char *s = lua_tolstring(L, -1, &len);
  out(L, s, len);
  return 0;
}

/* io.read(fmt, ...): one Java input() per format. The format goes to Java as "*n", "*l", "*L"
   or "*a" ("*n" shows the numeric keyboard); "n" gives a number or nil, "l"/"a" the text,
   "L" the text plus "\n", a count the first count bytes. */
static int l_read(lua_State *L)
{
  int n = lua_gettop(L);
  if (n == 0) { lua_pushliteral(L, "l"); n = 1; }
  for (int i = 1; i <= n; i++) {
    char fmt[3] = "*a";
    lua_Integer cnt = -1;
    size_t len;
    jvalue a[1], r;
    JNIEnv *e;
    int ok;
    char *t;
    if (lua_type(L, i) == LUA_TNUMBER) cnt = luaL_checkinteger(L, i);
    else {
      const char *f = luaL_checkstring(L, i);
      if (*f == '*') f++;
      if (!*f || !strchr("nlLa", *f)) return luaL_argerror(L, i, "invalid format");
      fmt[1] = *f;
    }
    e = jbegin(L);
    a[0].l = u2j(e, fmt, 2);
    ok = jcall(M_INPUT, a, &r);
    t = ok < 0 ? NULL : j2u(e, (jstring)r.l, &len);
    if (!t) lua_pushnil(L);
    else if (cnt >= 0) lua_pushlstring(L, t, (size_t)cnt < len ? (size_t)cnt : len);
    else if (fmt[1] == 'n') { if (!lua_stringtonumber(L, t)) lua_pushnil(L); }
    else if (fmt[1] == 'L') { lua_pushlstring(L, t, len); lua_pushliteral(L, "\n"); lua_concat(L, 2); }
    else lua_pushlstring(L, t, len);
    free(t);
    jend(L, ok, M_INPUT, 1);
  }
  return n;
}

static int l_toc(lua_State *L)                          /* toc(): ms since tic() */
{
  jvalue r;
  int ok;
  jbegin(L);
  ok = jcall(M_TOC, NULL, &r);
  if (ok < 0) lua_pushnil(L); else lua_pushnumber(L, (lua_Number)r.j / 1e6);
  return jend(L, ok, M_TOC, 1);
}

static int l_plotnew(lua_State *L)                      /* p = plot.new([title]) */
{
  jinvoke(L, M_PLNEW, 1);
  lua_pushinteger(L, ++g_plots);
  return 1;
}

static int l_plotset(lua_State *L)                      /* plot.set(p, [curve,] prop, val) */
{
  if (lua_gettop(L) >= 4) { lua_settop(L, 4); lua_rotate(L, 2, -1); }   /* p, prop, val, curve */
  else { lua_settop(L, 3); lua_pushliteral(L, ""); }
  return jinvoke(L, M_PLSET, 2);
}

/* Lua names of the generic bindings: table (NULL = global), name, method, first argument. */
static const struct { const char *lib, *name; int m, first; } binds[] = {
  { NULL, "cls", M_CLS, 1 },            { NULL, "tic", M_TIC, 1 },
  { NULL, "sleep", M_SLEEP, 1 },
  { "droid", "toast", M_TOAST, 1 },     { "droid", "alert", M_ALERT, 1 },
  { "droid", "disp", M_DISP, 1 },       { "droid", "vibrate", M_VIBRATE, 1 },
  { "droid", "notify", M_NOTIFY, 1 },   { "droid", "play", M_PLAY, 1 },
  { "droid", "log", M_LOG, 1 },         { "droid", "appdir", M_APPDIR, 1 },
  { "droid", "createdir", M_CREATEDIR, 1 }, { "droid", "direxists", M_DIREXISTS, 1 },
  { "droid", "memusage", M_MEMUSAGE, 1 }, { "droid", "meminfo", M_MEMINFO, 1 },
  { "droid", "cpuinfo", M_CPUINFO, 1 }, { "droid", "cpufreq", M_CPUFREQ, 1 },
  { "parser", "init", M_PINIT, 1 },     { "parser", "set", M_PSET, 1 },
  { "parser", "count", M_PCOUNT, 1 },   { "parser", "get", M_PGET, 1 },
  { "parser", "eval", M_PEVAL, 1 },     { "parser", "evalf", M_PEVALF, 1 },
  { "parser", "solve", M_PSOLVE, 1 },
  { "plot", "add", M_PLADD, 2 },        { "plot", "rem", M_PLREM, 2 },
  { "plot", "update", M_PLUPDATE, 2 },  { "plot", "save", M_PLSAVE, 2 },
  { "plot", "close", M_PLCLOSE, 2 },    { NULL, "libpath", M_LIBPATH, 1 },
};

static void gettable(lua_State *L, const char *lib)     /* pushes global table lib, made if absent */
{
  if (lua_getglobal(L, lib) != LUA_TTABLE) {
    lua_pop(L, 1);
    lua_newtable(L);
    lua_pushvalue(L, -1);
    lua_setglobal(L, lib);
  }
}

static void setfn(lua_State *L, const char *lib, const char *name, lua_CFunction f)
{
  if (lib) { gettable(L, lib); lua_pushcfunction(L, f); lua_setfield(L, -2, name); lua_pop(L, 1); }
  else { lua_pushcfunction(L, f); lua_setglobal(L, name); }
}

static int setup(lua_State *L)                          /* run protected at open */
{
  luaL_openlibs(L);
  lua_getglobal(L, "package");                          /* keep the stock search paths */
  lua_getfield(L, -1, "path");
  lua_setfield(L, LUA_REGISTRYINDEX, "libLua.path");
  lua_getfield(L, -1, "cpath");
  lua_setfield(L, LUA_REGISTRYINDEX, "libLua.cpath");
  lua_pop(L, 1);
  for (size_t i = 0; i < sizeof binds / sizeof binds[0]; i++) {
    if (binds[i].lib) gettable(L, binds[i].lib);
    lua_pushinteger(L, binds[i].m);
    lua_pushinteger(L, binds[i].first);
    lua_pushcclosure(L, l_java, 2);
    if (binds[i].lib) { lua_setfield(L, -2, binds[i].name); lua_pop(L, 1); }
    else lua_setglobal(L, binds[i].name);
  }
  setfn(L, NULL, "print", l_print);
  setfn(L, NULL, "toc", l_toc);
  setfn(L, "io", "write", l_write);
  setfn(L, "io", "read", l_read);
  setfn(L, "plot", "new", l_plotnew);
  setfn(L, "plot", "set", l_plotset);
  numopen(L);
  return 0;
}

/* package.path/cpath = script dir, app dir (and the app's native lib dir), then stock paths. */
static int setpaths(lua_State *L)
{
  const char *sd = g_dir[0], *ad = g_dir[1];
  luaL_Buffer b;
  if (sd && ad && strcmp(sd, ad) == 0) ad = NULL;
  lua_getglobal(L, "package");
  luaL_buffinit(L, &b);
  if (sd) { luaL_addstring(&b, sd); luaL_addstring(&b, "?.lua;"); luaL_addstring(&b, sd); luaL_addstring(&b, "?/init.lua;"); }
  if (ad) { luaL_addstring(&b, ad); luaL_addstring(&b, "?.lua;"); luaL_addstring(&b, ad); luaL_addstring(&b, "?/init.lua;"); }
  lua_getfield(L, LUA_REGISTRYINDEX, "libLua.path");
  luaL_addvalue(&b);
  luaL_pushresult(&b);
  lua_setfield(L, -2, "path");
  luaL_buffinit(L, &b);
  if (sd) { luaL_addstring(&b, sd); luaL_addstring(&b, "?.so;"); }
  if (ad) { luaL_addstring(&b, ad); luaL_addstring(&b, "?.so;"); }
  if (g_dir[3]) { luaL_addstring(&b, g_dir[3]); luaL_addstring(&b, "lib?.so;"); luaL_addstring(&b, g_dir[3]); luaL_addstring(&b, "?.so;"); }
  lua_getfield(L, LUA_REGISTRYINDEX, "libLua.cpath");
  luaL_addvalue(&b);
  luaL_pushresult(&b);
  lua_setfield(L, -2, "cpath");
  return 0;
}

static int protect(lua_State *L, lua_CFunction f)      /* runs f protected; drops any error */
{
  int st;
  lua_pushcfunction(L, f);
  st = lua_pcall(L, 0, 0, 0);
  if (st != LUA_OK) lua_pop(L, 1);
  return st;
}

/* Count hook: always armed (also inherited by new coroutines). Once stopped it re-arms itself on
   every call/return/instruction and raises again, so pcall in a script cannot swallow the stop. */
static void hook(lua_State *L, lua_Debug *ar)
{
  (void)ar;
  if (!stopped()) return;
  lua_sethook(L, hook, LUA_MASKCALL | LUA_MASKRET | LUA_MASKCOUNT, 1);
  lua_pushliteral(L, STOP_MSG);
  lua_error(L);
}

static int on_panic(lua_State *L)
{
  __atomic_store_n(&g_panic, 1, __ATOMIC_SEQ_CST);
  fprintf(stderr, "libLua panic: %s\n", lua_type(L, -1) == LUA_TSTRING ? lua_tostring(L, -1) : "?");
  return 0;                                             /* Lua aborts after this */
}

/* Message handler: the error line is taken from the stack level of the running chunk that the
   message's "script:N:" names (error(msg, 2) blames the caller), else from the innermost level of
   that chunk, so errors inside C functions or required modules point at the script line that led
   there. Non-string error objects become text. */
static int msgh(lua_State *L)
{
  lua_Debug ar;
  const char *m = lua_type(L, 1) == LUA_TSTRING ? lua_tostring(L, 1) : "";
  long n = strncmp(m, "script:", 7) == 0 ? strtol(m + 7, NULL, 10) : 0;
  int line = 0;
  for (int lv = 0; !stopped() && lua_getstack(L, lv, &ar); lv++) {
    lua_getinfo(L, "Sl", &ar);
    if (ar.currentline > 0 && strcmp(ar.source, g_chunk) == 0) {
      if (!line) line = ar.currentline;
      if (ar.currentline == n) { line = (int)n; break; }
    }
  }
  if (line) g_errline = g_lineoff + line - 1;
  if (!lua_isstring(L, 1)) {
    if (luaL_callmeta(L, 1, "__tostring") && lua_type(L, -1) == LUA_TSTRING) return 1;
    lua_pushfstring(L, "(error object is a %s value)", luaL_typename(L, 1));
  }
  return 1;
}

/* ---- native methods ------------------------------------------------------------------------ */

static void closestate(void)
{
  lua_State *L;
  pthread_mutex_lock(&g_mtx);
  L = g_L;
  g_L = NULL;
  pthread_mutex_unlock(&g_mtx);
  if (L) lua_close(L);
}

static void setdir(int i, JNIEnv *e, jstring s)
{
  free(g_dir[i]);
  g_dir[i] = s ? j2u(e, s, NULL) : NULL;
  if (g_dir[i] && !*g_dir[i]) { free(g_dir[i]); g_dir[i] = NULL; }
  if (g_L) protect(g_L, setpaths);
}

JNIEXPORT void JNICALL JFN(nativeOpenEngine)(JNIEnv *env, jobject thiz)
{
  lua_State *L;
  JNIEnv *oe = g_env;
  jobject ot = g_thiz;
  jvalue r;

  closestate();
  __atomic_store_n(&g_stop, 0, __ATOMIC_SEQ_CST);
  __atomic_store_n(&g_panic, 0, __ATOMIC_SEQ_CST);
  g_errline = -1;
  g_lineoff = g_runs = g_plots = 0;
  free(g_last);
  g_last = NULL;
  g_lastlen = 0;

  g_env = env; g_thiz = thiz;                           /* native lib dir for package.cpath */
  resolve(env, thiz);
  free(g_dir[3]);
  g_dir[3] = NULL;
  if (jcall(M_LIBPATH, NULL, &r) == 0 && r.l) {
    char *d = j2u(env, (jstring)r.l, NULL);
    size_t n = d ? strlen(d) : 0;
    if (n && (g_dir[3] = malloc(n + 2))) { memcpy(g_dir[3], d, n + 1); if (d[n - 1] != '/') strcat(g_dir[3], "/"); }
    free(d);
    (*env)->DeleteLocalRef(env, r.l);
  }
  g_env = oe; g_thiz = ot;

  if (!(L = luaL_newstate())) return;
  lua_atpanic(L, on_panic);
  if (protect(L, setup) != LUA_OK) { lua_close(L); return; }
  protect(L, setpaths);
  lua_sethook(L, hook, LUA_MASKCOUNT, HOOK_COUNT);
  pthread_mutex_lock(&g_mtx);
  g_L = L;
  pthread_mutex_unlock(&g_mtx);
}

JNIEXPORT jstring JNICALL JFN(nativeRunScript)(JNIEnv *env, jobject thiz, jstring script)
{
  lua_State *L = g_L;
  JNIEnv *oe = g_env;
  jobject ot = g_thiz;
  size_t len = 0, lines = 0;
  char *src;
  jstring js;
  int st;

  g_errline = -1;
  if (!L) return (*env)->NewStringUTF(env, "\n! Lua engine not open");
  if (stopped()) return (*env)->NewStringUTF(env, "\n! " STOP_MSG);
  src = j2u(env, script, &len);
  if (!src) return (*env)->NewStringUTF(env, "\n! not enough memory");
  for (size_t i = 0; i < len; i++) lines += src[i] == '\n';

  g_env = env; g_thiz = thiz;
  resolve(env, thiz);
  g_chunk = (g_runs++ & 1) ? "@script" : "=script";    /* same text "script:N:" in messages, */
  lua_settop(L, 0);                                     /* but tells the session's chunks apart */
  lua_sethook(L, hook, LUA_MASKCOUNT, HOOK_COUNT);      /* in case a script replaced it */
  lua_pushcfunction(L, msgh);
  st = luaL_loadbufferx(L, src, len, g_chunk, "t");
  if (st == LUA_OK) st = lua_pcall(L, 0, 0, 1);
  else if (st == LUA_ERRSYNTAX) {                       /* "script:N: ..." -> line N */
    const char *m = lua_tostring(L, -1), *c = m ? strchr(m, ':') : NULL;
    long ln = c ? strtol(c + 1, NULL, 10) : 0;
    if (ln > 0) g_errline = g_lineoff + (int)ln - 1;
  }
  free(src);

  if (stopped()) { g_errline = -1; js = (*env)->NewStringUTF(env, "\n! " STOP_MSG); }
  else if (st == LUA_OK) js = (*env)->NewStringUTF(env, "");
  else {                                                /* "\n! " + Lua's message */
    size_t n = 0;
    const char *m = lua_type(L, -1) == LUA_TSTRING ? lua_tolstring(L, -1, &n) : NULL;
    char *t;
    if (!m) { m = "(error object is not a string)"; n = strlen(m); }
    if ((t = malloc(n + 3))) { memcpy(t, "\n! ", 3); memcpy(t + 3, m, n); js = u2j(env, t, n + 3); free(t); }
    else js = (*env)->NewStringUTF(env, "\n! not enough memory");
  }
  lua_settop(L, 0);
  g_lineoff += (int)lines;
  g_env = oe; g_thiz = ot;
  return js;
}

JNIEXPORT void JNICALL JFN(nativeSetPath)(JNIEnv *env, jobject thiz, jstring dir)    { (void)thiz; setdir(0, env, dir); }
JNIEXPORT void JNICALL JFN(nativeSetAppDir)(JNIEnv *env, jobject thiz, jstring dir)  { (void)thiz; setdir(1, env, dir); }
JNIEXPORT void JNICALL JFN(nativeSetTmpPath)(JNIEnv *env, jobject thiz, jstring dir) { (void)thiz; setdir(2, env, dir); }

JNIEXPORT jstring JNICALL JFN(nativeGetLastPrint)(JNIEnv *env, jobject thiz)
{
  (void)thiz;
  return u2j(env, g_last ? g_last : "", g_last ? g_lastlen : 0);
}

JNIEXPORT jint JNICALL JFN(nativeGetPanic)(JNIEnv *env, jobject thiz)
{
  (void)env; (void)thiz;
  return __atomic_load_n(&g_panic, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL JFN(nativeGetErrLine)(JNIEnv *env, jobject thiz)
{
  (void)env; (void)thiz;
  return g_errline;
}

/* Any thread, any time: sets the flag and arms the hook on the main state (lua_sethook may be
   called asynchronously); the mutex only keeps nativeCloseEngine from freeing the state here. */
JNIEXPORT void JNICALL JFN(nativeStopScript)(JNIEnv *env, jobject thiz)
{
  (void)env; (void)thiz;
  __atomic_store_n(&g_stop, 1, __ATOMIC_SEQ_CST);
  pthread_mutex_lock(&g_mtx);
  if (g_L) lua_sethook(g_L, hook, LUA_MASKCALL | LUA_MASKRET | LUA_MASKCOUNT, 1);
  pthread_mutex_unlock(&g_mtx);
}

JNIEXPORT void JNICALL JFN(nativeCloseEngine)(JNIEnv *env, jobject thiz)
{
  JNIEnv *oe = g_env;
  jobject ot = g_thiz;
  g_env = env; g_thiz = thiz;                           /* for __gc finalizers that call back */
  closestate();
  g_env = oe; g_thiz = ot;
}

JNIEXPORT jstring JNICALL JFN(nativeGetVersion)(JNIEnv *env, jobject thiz)
{
  (void)thiz;
  return (*env)->NewStringUTF(env, LUA_RELEASE);
}
