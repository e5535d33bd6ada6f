/*
 * Stand-in for lmapm, the Lua binding (by L. H. de Figueiredo) of MAPM, Michael C. Ring's library
 * for arbitrary precision math, which no package registry serves. This is a small replacement over
 * GNU MPFR with only what the app's sample "LMAPM" calls: lmapm.digits(n) sets the number of
 * significant digits, lmapm.sqrt(x) returns a number that __tostring shows with that many digits,
 * and lmapm.version. require("lmapm") loads it from the app's native library folder.
 */
#include <lua.h>
#include <lauxlib.h>
#include <mpfr.h>

#define NUM "lmapm.number"

typedef struct { mpfr_t v; int digits; } number;

static int g_digits = 30;

static int l_digits(lua_State *L)
{
  g_digits = (int)luaL_checkinteger(L, 1);
  return 0;
}

static int l_sqrt(lua_State *L)
{
  double x = luaL_checknumber(L, 1);
  number *r = lua_newuserdata(L, sizeof *r);
  r->digits = g_digits > 0 ? g_digits : 1;
  mpfr_init2(r->v, (mpfr_prec_t)(r->digits * 3.33) + 16);  /* bits for the digits, and guard bits */
  luaL_setmetatable(L, NUM);
  mpfr_set_d(r->v, x, MPFR_RNDN);
  mpfr_sqrt(r->v, r->v, MPFR_RNDN);
  return 1;
}

static int num_tostring(lua_State *L)
{
  number *r = luaL_checkudata(L, 1, NUM);
  char *s;
  if (mpfr_asprintf(&s, "%#.*Rg", r->digits, r->v) < 0) return luaL_error(L, "not enough memory");
  lua_pushstring(L, s);
  mpfr_free_str(s);
  return 1;
}

static int num_gc(lua_State *L)
{
  mpfr_clear(((number *)luaL_checkudata(L, 1, NUM))->v);
  return 0;
}

int luaopen_lmapm(lua_State *L)
{
  static const luaL_Reg fns[] = { { "digits", l_digits }, { "sqrt", l_sqrt }, { NULL, NULL } };
  luaL_newmetatable(L, NUM);
  lua_pushcfunction(L, num_tostring);
  lua_setfield(L, -2, "__tostring");
  lua_pushcfunction(L, num_gc);
  lua_setfield(L, -2, "__gc");
  luaL_newlib(L, fns);
  lua_pushfstring(L, "lmapm stand-in over GNU MPFR %s", mpfr_get_version());
  lua_setfield(L, -2, "version");
  return 1;
}
