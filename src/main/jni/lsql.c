/*
 * lsql: SQLite databases for scripts, loaded by require("lsql") from the app's native library
 * folder, over SQLite's libsqlite3. db = lsql.create(file) opens or creates a database (a relative
 * name is taken in the app folder, droid.appdir()); lsql.exec(db, sql) runs statements;
 * qy = lsql.query(db, sql), lsql.next(db, qy) and lsql.read(db, qy, col) read the rows;
 * lsql.close(db) closes the database. SQLite's errors are raised with SQLite's message.
 */
#include <lua.h>
#include <lauxlib.h>
#include <sqlite3.h>

#define DB "lsql.db"
#define QY "lsql.query"

static sqlite3 *todb(lua_State *L)
{
  sqlite3 **p = luaL_checkudata(L, 1, DB);
  if (!*p) luaL_error(L, "lsql: the database is closed");
  return *p;
}

static int failed(lua_State *L, sqlite3 *db)
{
  return luaL_error(L, "lsql: %s", sqlite3_errmsg(db));
}

static int l_create(lua_State *L)                       /* db = lsql.create(fname) */
{
  const char *name = luaL_checkstring(L, 1);
  sqlite3 **p = lua_newuserdata(L, sizeof *p);
  *p = NULL;
  luaL_setmetatable(L, DB);
  if (*name != '/') {
    lua_getglobal(L, "droid");
    lua_getfield(L, -1, "appdir");
    lua_call(L, 0, 1);
    lua_pushvalue(L, 1);
    lua_concat(L, 2);
    name = lua_tostring(L, -1);
    lua_replace(L, 1);
  }
  if (sqlite3_open(name, p) != SQLITE_OK) {
    lua_pushfstring(L, "lsql: %s", *p ? sqlite3_errmsg(*p) : "not enough memory");
    sqlite3_close(*p);
    *p = NULL;
    return lua_error(L);
  }
  lua_settop(L, 2);
  return 1;
}

static int l_exec(lua_State *L)                         /* lsql.exec(db, sql) */
{
  sqlite3 *db = todb(L);
  if (sqlite3_exec(db, luaL_checkstring(L, 2), NULL, NULL, NULL) != SQLITE_OK) return failed(L, db);
  return 0;
}

static int l_query(lua_State *L)                        /* qy = lsql.query(db, sql) */
{
  sqlite3 *db = todb(L);
  const char *sql = luaL_checkstring(L, 2);
  sqlite3_stmt **q = lua_newuserdata(L, sizeof *q);
  *q = NULL;
  luaL_setmetatable(L, QY);
  if (sqlite3_prepare_v2(db, sql, -1, q, NULL) != SQLITE_OK) return failed(L, db);
  return 1;
}

static sqlite3_stmt *toqy(lua_State *L)
{
  sqlite3_stmt **q = luaL_checkudata(L, 2, QY);
  if (!*q) luaL_argerror(L, 2, "empty query");
  return *q;
}

static int l_next(lua_State *L)                         /* lsql.next(db, qy): true on a row */
{
  sqlite3 *db = todb(L);
  int rc = sqlite3_step(toqy(L));
  if (rc != SQLITE_ROW && rc != SQLITE_DONE) return failed(L, db);
  lua_pushboolean(L, rc == SQLITE_ROW);
  return 1;
}

static int l_read(lua_State *L)                         /* lsql.read(db, qy, col): 1-based column */
{
  sqlite3_stmt *q = (todb(L), toqy(L));
  int c = (int)luaL_checkinteger(L, 3) - 1;
  switch (sqlite3_column_type(q, c)) {
    case SQLITE_INTEGER: lua_pushinteger(L, sqlite3_column_int64(q, c)); break;
    case SQLITE_FLOAT:   lua_pushnumber(L, sqlite3_column_double(q, c)); break;
    case SQLITE_NULL:    lua_pushnil(L); break;
    default: lua_pushlstring(L, (const char *)sqlite3_column_blob(q, c), (size_t)sqlite3_column_bytes(q, c));
  }
  return 1;
}

static int l_close(lua_State *L)                        /* lsql.close(db) */
{
  sqlite3 **p = luaL_checkudata(L, 1, DB);
  sqlite3_close_v2(*p);                                 /* open queries are finalized when collected */
  *p = NULL;
  return 0;
}

static int qy_gc(lua_State *L)
{
  sqlite3_stmt **q = lua_touserdata(L, 1);
  sqlite3_finalize(*q);
  *q = NULL;
  return 0;
}

int luaopen_lsql(lua_State *L)
{
  static const luaL_Reg fns[] = { { "create", l_create }, { "exec", l_exec }, { "query", l_query },
    { "next", l_next }, { "read", l_read }, { "close", l_close }, { NULL, NULL } };
  luaL_newmetatable(L, DB);
  lua_pushcfunction(L, l_close);
  lua_setfield(L, -2, "__gc");
  luaL_newmetatable(L, QY);
  lua_pushcfunction(L, qy_gc);
  lua_setfield(L, -2, "__gc");
  luaL_newlib(L, fns);
  return 1;
}
