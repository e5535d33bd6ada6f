/*
 * libLua's numeric modules, registered when the engine opens (luajni.c setup): ode, data, optim
 * and lmath, and the globals cos and pi.
 *
 * The numerics are GNU GSL's. The script's functions, named by their global names, are called
 * from GSL's callbacks; a Lua error (or a stop) raised there unwinds through GSL, so each GSL
 * object is kept in a userdata that frees it when collected. Vectors live in Lua userdata.
 */
#include <lua.h>
#include <lauxlib.h>
#include <gsl/gsl_blas.h>
#include <gsl/gsl_errno.h>
#include <gsl/gsl_fft_complex.h>
#include <gsl/gsl_multifit_nlinear.h>
#include <gsl/gsl_multimin.h>
#include <gsl/gsl_odeiv2.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

void todoubles(lua_State *L, int k);                   /* luajni.c */

typedef struct { void *p; void (*f)(void *); } box;

static int box_gc(lua_State *L)
{
  box *b = lua_touserdata(L, 1);
  if (b->p) b->f(b->p);
  b->p = NULL;
  return 0;
}

/* Keeps GSL object p on the stack until it is collected, then frees it with f. */
static void *keep(lua_State *L, void *p, void (*f)(void *))
{
  box *b = lua_newuserdata(L, sizeof *b);
  b->p = p;
  b->f = f;
  if (luaL_newmetatable(L, "libLua.gsl")) { lua_pushcfunction(L, box_gc); lua_setfield(L, -2, "__gc"); }
  lua_setmetatable(L, -2);
  if (!p) luaL_error(L, "GSL could not allocate its solver");
  return p;
}

/* Replaces argument k, a table of numbers, by a userdata holding them; returns them and their count. */
static double *vec(lua_State *L, int k, size_t *n)
{
  todoubles(L, k);
  *n = lua_rawlen(L, k) / sizeof(double);
  return lua_touserdata(L, k);
}

static void pushvec(lua_State *L, const double *d, size_t n)
{
  lua_createtable(L, (int)n, 0);
  for (size_t i = 0; i < n; i++) { lua_pushnumber(L, d[i]); lua_rawseti(L, -2, (lua_Integer)i + 1); }
}

static void getvec(lua_State *L, int k, double *d, size_t n)    /* t[1..n] -> d; nil gives 0 */
{
  for (size_t i = 0; i < n; i++) { lua_rawgeti(L, k, (lua_Integer)i + 1); d[i] = lua_tonumber(L, -1); lua_pop(L, 1); }
}

/* Replaces argument k, the name of a global function, by that function. */
static void fnarg(lua_State *L, int k)
{
  const char *name = luaL_checkstring(L, k);
  if (lua_getglobal(L, name) != LUA_TFUNCTION) luaL_error(L, "'%s' is not a global function", name);
  lua_replace(L, k);
}

/* Pushes the full path of file name argument k: a relative name is taken in droid.appdir(). */
static const char *path(lua_State *L, int k)
{
  const char *name = luaL_checkstring(L, k);
  if (*name == '/') { lua_pushvalue(L, k); return name; }
  lua_getglobal(L, "droid");
  lua_getfield(L, -1, "appdir");
  lua_call(L, 0, 1);
  lua_replace(L, -2);
  lua_pushvalue(L, k);
  lua_concat(L, 2);
  return lua_tostring(L, -1);
}

typedef struct { lua_State *L; int fn; size_t n, np; const double *x, *y; double *par; const int *free; } cb;

/* ---- ode ----------------------------------------------------------------------------------- */

static int ode_f(double t, const double y[], double ydot[], void *p)  /* fname(t, y, ydot) */
{
  cb *c = p;
  lua_State *L = c->L;
  lua_newtable(L);
  lua_pushvalue(L, c->fn);
  lua_pushnumber(L, t);
  pushvec(L, y, c->n);
  lua_pushvalue(L, -4);
  lua_call(L, 3, 0);
  getvec(L, -1, ydot, c->n);
  lua_pop(L, 1);
  return GSL_SUCCESS;
}

/* y = ode.solve(fname, y0, t0, t1, tol): y(t1) of dy/dt = f(t, y), adaptive Runge-Kutta-Fehlberg. */
static int ode_solve(lua_State *L)
{
  cb c = { L, 1 };
  double *y, t0 = luaL_checknumber(L, 3), t1 = luaL_checknumber(L, 4), tol = luaL_checknumber(L, 5);
  gsl_odeiv2_system sys = { ode_f, NULL, 0, &c };
  gsl_odeiv2_driver *d;
  int st;
  fnarg(L, 1);
  y = vec(L, 2, &c.n);
  sys.dimension = c.n;
  d = keep(L, gsl_odeiv2_driver_alloc_y_new(&sys, gsl_odeiv2_step_rkf45, (t1 - t0) / 10, tol, tol),
           (void (*)(void *))gsl_odeiv2_driver_free);
  if ((st = gsl_odeiv2_driver_apply(d, &t0, t1, y)) != GSL_SUCCESS)
    return luaL_error(L, "ode.solve: %s", gsl_strerror(st));
  pushvec(L, y, c.n);
  return 1;
}

/* ---- data ---------------------------------------------------------------------------------- */

/* Model at point i for the free parameters v: fname(fpar, dpar, x) returns y and fills dpar;
   jrow (if any) gets the derivatives by the free parameters. */
static double model(cb *c, const gsl_vector *v, size_t i, double *jrow)
{
  lua_State *L = c->L;
  double y;
  for (size_t j = 0; j < v->size; j++) c->par[c->free[j]] = gsl_vector_get(v, j);
  lua_newtable(L);
  lua_pushvalue(L, c->fn);
  pushvec(L, c->par, c->np);
  lua_pushvalue(L, -3);
  lua_pushnumber(L, c->x[i]);
  lua_call(L, 3, 1);
  y = lua_tonumber(L, -1);
  for (size_t j = 0; jrow && j < v->size; j++) { lua_rawgeti(L, -2, c->free[j] + 1); jrow[j] = lua_tonumber(L, -1); lua_pop(L, 1); }
  lua_pop(L, 2);
  return y;
}

static int fit_f(const gsl_vector *v, void *p, gsl_vector *f)
{
  cb *c = p;
  for (size_t i = 0; i < c->n; i++) gsl_vector_set(f, i, model(c, v, i, NULL) - c->y[i]);
  return GSL_SUCCESS;
}

static int fit_df(const gsl_vector *v, void *p, gsl_matrix *J)
{
  cb *c = p;
  for (size_t i = 0; i < c->n; i++) model(c, v, i, gsl_matrix_ptr(J, i, 0));
  return GSL_SUCCESS;
}

/* pars, chi, iters, str = data.fit(fname, tx, ty, fpar, ipar, tol, maxiter): Levenberg-Marquardt
   least squares; ipar[j] = 1 fits fpar[j], 0 keeps it. chi is the sum of squared residuals. */
static int data_fit(lua_State *L)
{
  cb c = { L, 1 };
  size_t ny, ni, nf = 0;
  double tol = luaL_checknumber(L, 6), chi;
  int maxiter = (int)luaL_checkinteger(L, 7), info, st, *fr;
  gsl_multifit_nlinear_fdf fdf = { fit_f, fit_df, NULL, 0, 0, &c };
  gsl_multifit_nlinear_parameters prm = gsl_multifit_nlinear_default_parameters();
  gsl_multifit_nlinear_workspace *w;
  gsl_vector_view x0;
  double *ip, *v;
  fnarg(L, 1);
  c.x = vec(L, 2, &c.n);
  c.y = vec(L, 3, &ny);
  c.par = vec(L, 4, &c.np);
  ip = vec(L, 5, &ni);
  if (ny < c.n) c.n = ny;
  v = lua_newuserdata(L, c.np * (sizeof(double) + sizeof(int)) + 1);
  fr = (int *)(v + c.np);
  for (size_t j = 0; j < c.np; j++) if (j >= ni || ip[j] != 0) { v[nf] = c.par[j]; fr[nf++] = (int)j; }
  c.free = fr;
  fdf.n = c.n;
  fdf.p = nf;
  x0 = gsl_vector_view_array(v, nf);
  w = keep(L, gsl_multifit_nlinear_alloc(gsl_multifit_nlinear_trust, &prm, c.n, nf),
           (void (*)(void *))gsl_multifit_nlinear_free);
  st = gsl_multifit_nlinear_init(&x0.vector, &fdf, w);
  if (st == GSL_SUCCESS) st = gsl_multifit_nlinear_driver((size_t)maxiter, tol, 0, 0, NULL, NULL, &info, w);
  if (st != GSL_SUCCESS && st != GSL_EMAXITER && st != GSL_ENOPROG)
    return luaL_error(L, "data.fit: %s", gsl_strerror(st));
  for (size_t j = 0; j < nf; j++) c.par[fr[j]] = gsl_vector_get(gsl_multifit_nlinear_position(w), j);
  gsl_blas_ddot(gsl_multifit_nlinear_residual(w), gsl_multifit_nlinear_residual(w), &chi);
  pushvec(L, c.par, c.np);
  lua_pushnumber(L, chi);
  lua_pushinteger(L, (lua_Integer)gsl_multifit_nlinear_niter(w));
  lua_pushfstring(L, "data.fit: chi = %f after %d iterations (%s)", chi,
                  (int)gsl_multifit_nlinear_niter(w), gsl_strerror(st));
  return 4;
}

/* tfd, str = data.fft(y, dir): amplitudes 2|Y_k|/N of the transform, forward (1) or inverse (-1). */
static int data_fft(lua_State *L)
{
  size_t n, kmax = 0;
  double *y = vec(L, 1, &n), *z = lua_newuserdata(L, 2 * n * sizeof(double) + 1);
  int st;
  for (size_t i = 0; i < n; i++) { z[2 * i] = y[i]; z[2 * i + 1] = 0; }
  st = gsl_fft_complex_radix2_transform(z, 1, n, luaL_checkinteger(L, 2) < 0 ? gsl_fft_backward : gsl_fft_forward);
  if (st != GSL_SUCCESS) return luaL_error(L, "data.fft: %d points, not a power of 2", (int)n);
  for (size_t k = 0; k < n; k++) {
    y[k] = 2 * hypot(z[2 * k], z[2 * k + 1]) / n;
    if (y[k] > y[kmax]) kmax = k;
  }
  pushvec(L, y, n);
  lua_pushfstring(L, "data.fft: %d points, largest amplitude %f at point %d", (int)n, n ? y[kmax] : 0.0, (int)kmax + 1);
  return 2;
}

/* x, y = data.load(fname, sep): the first two numeric columns; lines starting with '#' are skipped. */
static int data_load(lua_State *L)
{
  const char *fn = path(L, 1), *sep = luaL_checkstring(L, 2), *s, *e, *eol, *p;
  FILE *f = fopen(fn, "r");
  luaL_Buffer b;
  size_t k, w;
  lua_Integer n = 0;
  if (!f) return luaL_error(L, "data.load: cannot open %s", fn);
  luaL_buffinit(L, &b);
  while ((k = fread(luaL_prepbuffer(&b), 1, LUAL_BUFFERSIZE, f)) > 0) luaL_addsize(&b, k);
  fclose(f);
  luaL_pushresult(&b);
  lua_newtable(L);
  lua_newtable(L);
  for (s = lua_tolstring(L, -3, &k), e = s + k; s < e; s = eol + 1) {
    double v[2];
    int m = 0;
    if (!(eol = memchr(s, '\n', (size_t)(e - s)))) eol = e;
    lua_pushlstring(L, s, (size_t)(eol - s));
    for (p = lua_tostring(L, -1); *s != '#' && *p && m < 2; p += w + (p[w] != 0)) {
      w = strcspn(p, sep);
      lua_pushlstring(L, p, w);
      if (lua_stringtonumber(L, lua_tostring(L, -1))) { v[m++] = lua_tonumber(L, -1); lua_pop(L, 1); }
      lua_pop(L, 1);
    }
    lua_pop(L, 1);
    if (m == 2) { n++; lua_pushnumber(L, v[0]); lua_rawseti(L, -3, n); lua_pushnumber(L, v[1]); lua_rawseti(L, -2, n); }
  }
  return 2;
}

/* data.save(fname, sep, header, x, y): the header line, then a line "x<sep>y" a point. */
static int data_save(lua_State *L)
{
  size_t nx, ny;
  const char *sep = luaL_checkstring(L, 2), *head = luaL_checkstring(L, 3);
  double *x = vec(L, 4, &nx), *y = vec(L, 5, &ny);
  const char *fn = path(L, 1);
  FILE *f = fopen(fn, "w");
  if (!f) return luaL_error(L, "data.save: cannot open %s", fn);
  fprintf(f, "%s\n", head);
  for (size_t i = 0; i < nx && i < ny; i++) fprintf(f, "%.14g%s%.14g\n", x[i], sep, y[i]);
  fclose(f);
  return 0;
}

/* data.normalize(y, m): y scaled so that its largest value is m. */
static int data_normalize(lua_State *L)
{
  size_t n;
  double *y = vec(L, 1, &n), m = luaL_checknumber(L, 2), top = n ? y[0] : 0;
  for (size_t i = 1; i < n; i++) if (y[i] > top) top = y[i];
  for (size_t i = 0; i < n; i++) y[i] = y[i] * m / top;
  pushvec(L, y, n);
  return 1;
}

/* yc, conv = data.baseline(y, w, maxiter, tol): y less its baseline b, found by peak stripping
   b[i] = min(b[i], (b[i-w] + b[i+w]) / 2) until the largest change relative to max|b| is below
   tol (conv true) or after maxiter passes. */
static int data_baseline(lua_State *L)
{
  size_t n;
  double *y = vec(L, 1, &n), tol = luaL_checknumber(L, 4), *b, *o;
  lua_Integer w = luaL_checkinteger(L, 2), maxiter = luaL_checkinteger(L, 3);
  int conv = 0;
  b = lua_newuserdata(L, 2 * n * sizeof(double) + 1);
  o = b + n;
  memcpy(b, y, n * sizeof(double));
  for (lua_Integer it = 0; it < maxiter && !conv; it++) {
    double top = 0, change = 0;
    memcpy(o, b, n * sizeof(double));
    for (lua_Integer i = 0; i < (lua_Integer)n; i++) {
      lua_Integer lo = i - w < 0 ? 0 : i - w, hi = i + w >= (lua_Integer)n ? (lua_Integer)n - 1 : i + w;
      double m = (o[lo] + o[hi]) / 2;
      if (m < b[i]) { if (b[i] - m > change) change = b[i] - m; b[i] = m; }
      if (fabs(b[i]) > top) top = fabs(b[i]);
    }
    conv = change < tol * top;
  }
  for (size_t i = 0; i < n; i++) b[i] = y[i] - b[i];
  pushvec(L, b, n);
  lua_pushboolean(L, conv);
  return 2;
}

/* ---- optim --------------------------------------------------------------------------------- */

static double min_f(const gsl_vector *v, void *p)      /* fname(x) */
{
  cb *c = p;
  double y;
  lua_pushvalue(c->L, c->fn);
  pushvec(c->L, v->data, v->size);
  lua_call(c->L, 1, 1);
  y = lua_tonumber(c->L, -1);
  lua_pop(c->L, 1);
  return y;
}

/* iters = optim.minimize(fname, x, maxiter, tol): Nelder-Mead simplex from x; the minimum is
   written back into x. */
static int optim_minimize(lua_State *L)
{
  cb c = { L, 1 };
  lua_Integer maxiter = luaL_checkinteger(L, 3), it = 0;
  double tol = luaL_checknumber(L, 4), *x, *step;
  gsl_multimin_function F = { min_f, 0, &c };
  gsl_multimin_fminimizer *s;
  gsl_vector_view xv, sv;
  fnarg(L, 1);
  luaL_checktype(L, 2, LUA_TTABLE);
  lua_settop(L, 4);
  lua_pushvalue(L, 2);
  x = vec(L, 5, &c.n);
  step = lua_newuserdata(L, c.n * sizeof(double) + 1);
  for (size_t i = 0; i < c.n; i++) step[i] = 1;
  F.n = c.n;
  xv = gsl_vector_view_array(x, c.n);
  sv = gsl_vector_view_array(step, c.n);
  s = keep(L, gsl_multimin_fminimizer_alloc(gsl_multimin_fminimizer_nmsimplex2, c.n),
           (void (*)(void *))gsl_multimin_fminimizer_free);
  gsl_multimin_fminimizer_set(s, &F, &xv.vector, &sv.vector);
  while (it < maxiter) {
    it++;
    if (gsl_multimin_fminimizer_iterate(s) != GSL_SUCCESS) break;
    if (gsl_multimin_test_size(gsl_multimin_fminimizer_size(s), tol) == GSL_SUCCESS) break;
  }
  for (size_t i = 0; i < c.n; i++) { lua_pushnumber(L, gsl_vector_get(s->x, i)); lua_rawseti(L, 2, (lua_Integer)i + 1); }
  lua_pushinteger(L, it);
  return 1;
}

static double call1(lua_State *L, double x)            /* the function at index 1, at x */
{
  double y;
  lua_pushvalue(L, 1);
  lua_pushnumber(L, x);
  lua_call(L, 1, 1);
  y = lua_tonumber(L, -1);
  lua_pop(L, 1);
  return y;
}

/* x = optim.root(fname, a, b): the first sign change of fname from a on, in steps of (b-a)/1000,
   refined by bisection to full precision. */
static int optim_root(lua_State *L)
{
  double a = luaL_checknumber(L, 2), b = luaL_checknumber(L, 3), lo = a, hi = a, flo, fhi;
  int i;
  fnarg(L, 1);
  flo = fhi = call1(L, a);
  for (i = 1; i <= 1000 && fhi != 0 && (fhi < 0) == (flo < 0); i++) {
    lo = hi;
    flo = fhi;
    hi = i < 1000 ? a + i * (b - a) / 1000 : b;
    fhi = call1(L, hi);
  }
  if (fhi == 0) { lua_pushnumber(L, hi); return 1; }
  if ((fhi < 0) == (flo < 0)) return luaL_error(L, "optim.root: no sign change in [%f, %f]", a, b);
  for (double m = lo + (hi - lo) / 2; m != lo && m != hi; m = lo + (hi - lo) / 2) {
    double fm = call1(L, m);
    if (fm == 0) { lo = m; break; }
    if ((fm < 0) == (flo < 0)) lo = m; else hi = m;
  }
  lua_pushnumber(L, lo);
  return 1;
}

/* ---- registration -------------------------------------------------------------------------- */

void numopen(lua_State *L)
{
  static const luaL_Reg ode[] = { { "solve", ode_solve }, { NULL, NULL } };
  static const luaL_Reg data[] = { { "fit", data_fit }, { "fft", data_fft }, { "load", data_load },
    { "save", data_save }, { "normalize", data_normalize }, { "baseline", data_baseline }, { NULL, NULL } };
  static const luaL_Reg optim[] = { { "minimize", optim_minimize }, { "root", optim_root }, { NULL, NULL } };
  gsl_set_error_handler_off();                          /* GSL's default handler aborts */
  luaL_newlib(L, ode);
  lua_setglobal(L, "ode");
  luaL_newlib(L, data);
  lua_setglobal(L, "data");
  luaL_newlib(L, optim);
  lua_setglobal(L, "optim");
  lua_getglobal(L, "math");                             /* lmath.random, cos and pi from math */
  lua_newtable(L);
  lua_getfield(L, -2, "random");
  lua_setfield(L, -2, "random");
  lua_setglobal(L, "lmath");
  lua_getfield(L, -1, "cos");
  lua_setglobal(L, "cos");
  lua_getfield(L, -1, "pi");
  lua_setglobal(L, "pi");
  lua_pop(L, 1);
}
