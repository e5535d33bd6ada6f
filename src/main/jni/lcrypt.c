/*
 * lcrypt: AES for scripts, loaded by require("lcrypt") from the app's native library folder.
 * lcrypt.encrypt(bytes, key) and lcrypt.decrypt(bytes, key) take tables of byte values and return
 * one: AES-ECB with a key of 16, 24 or 32 bytes, over OpenSSL's libcrypto. The data is a whole
 * number of 16-byte blocks.
 */
#include <lua.h>
#include <lauxlib.h>
#include <openssl/evp.h>

/* Table argument k of byte values -> bytes in a userdata on the stack; their count in *n. */
static unsigned char *bytes(lua_State *L, int k, size_t *n)
{
  unsigned char *b;
  luaL_checktype(L, k, LUA_TTABLE);
  *n = lua_rawlen(L, k);
  b = lua_newuserdata(L, *n + 16);
  for (size_t i = 0; i < *n; i++) {
    int isnum;
    lua_rawgeti(L, k, (lua_Integer)i + 1);
    b[i] = (unsigned char)lua_tointegerx(L, -1, &isnum);
    if (!isnum) luaL_argerror(L, k, "table of byte values expected");
    lua_pop(L, 1);
  }
  return b;
}

static int aes(lua_State *L, int enc)
{
  size_t n, nk;
  int len = 0, fin = 0, ok;
  unsigned char *in = bytes(L, 1, &n), *key = bytes(L, 2, &nk), *out = lua_newuserdata(L, n + 16);
  const EVP_CIPHER *c = nk == 16 ? EVP_aes_128_ecb() : nk == 24 ? EVP_aes_192_ecb() : nk == 32 ? EVP_aes_256_ecb() : NULL;
  EVP_CIPHER_CTX *x;
  if (!c) return luaL_error(L, "lcrypt: the key must have 16, 24 or 32 bytes");
  if (n % 16) return luaL_error(L, "lcrypt: the data must be a multiple of 16 bytes");
  x = EVP_CIPHER_CTX_new();
  ok = x && EVP_CipherInit_ex(x, c, NULL, key, NULL, enc) && EVP_CIPHER_CTX_set_padding(x, 0)
       && EVP_CipherUpdate(x, out, &len, in, (int)n) && EVP_CipherFinal_ex(x, out + len, &fin);
  EVP_CIPHER_CTX_free(x);
  if (!ok) return luaL_error(L, "lcrypt: AES failed");
  lua_createtable(L, (int)n, 0);
  for (size_t i = 0; i < n; i++) { lua_pushinteger(L, out[i]); lua_rawseti(L, -2, (lua_Integer)i + 1); }
  return 1;
}

static int l_encrypt(lua_State *L) { return aes(L, 1); }
static int l_decrypt(lua_State *L) { return aes(L, 0); }

int luaopen_lcrypt(lua_State *L)
{
  static const luaL_Reg fns[] = { { "encrypt", l_encrypt }, { "decrypt", l_decrypt }, { NULL, NULL } };
  luaL_newlib(L, fns);
  return 1;
}
