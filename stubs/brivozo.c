/* A stand-in for the BrivoZo remote-desktop engine (libbrivozo.so), which is not available here:
 * it does real work, but both halves live in this process, with no network except discovery on
 * loopback (UDP broadcast to 127.255.255.255). Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o target/native/libbrivozo.so stubs/brivozo.c -lpthread */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/stat.h>

#pragma GCC visibility push(hidden)  /* JNIEXPORT still exports */
#define F(r, n, ...) JNIEXPORT r JNICALL Java_com_brivozo_app_Native_##n(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define L pthread_mutex_lock(&mu)
#define U pthread_mutex_unlock(&mu)
#define RET(x) do { __typeof__(x) r_ = (x); U; return r_; } while (0)
#define S(...) ({ char *s_; asprintf(&s_, __VA_ARGS__); s_; })
#define R(...) jstr(e, S(__VA_ARGS__))
#define Q(q, ...) push(q, S(__VA_ARGS__))
#define P(n) keep(S("%s/%s", dir, n))
#define OK R("ok")
#define ERR(...) R("error\tdetail=" __VA_ARGS__)
#define EJ(s) E(J(e, s))
#define IN L; if (sess != 2 || !inp) RET(0)

pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
char dir[1024], shrt[16], fp[24], tgt[256], last[256], hk[8][32], *hpw, *ring[16];
int ri, sess, inp, lastin, hosting, nrq, nh, nb, fw, fh, bw, bh, fresh, cfresh, cx, cy, ds = -1, drun, ann, np;
long rid, openid, rq[16];  /* pending requests: id * 2 + input */
unsigned char *fr;
struct { char s[32], n[128]; } pe[32];
struct { long fr, pt, cl, sc, ky, tx; char lk[96], lt[1024], lc[32]; } st;
char *qs[3][1024];  /* line queues: 1 session, 2 host */
int qh[3], qt[3];
struct sockaddr_in dst;
pthread_t dt;
const char SP[] = "\\\t\n\r", *MN[] = {"ctrl", "alt", "shift", "meta"};

/* Scratch strings, freed 16 later */
char *keep(char *s) { ri = (ri + 1) & 15; free(ring[ri]); return ring[ri] = s; }
char *E(const char *s) {
  char *o = malloc(2 * strlen(s) + 1), *p = o, *x;
  for (; *s; s++) if ((x = strchr(SP, *s))) *p++ = '\\', *p++ = "\\tnr"[x - SP]; else *p++ = *s;
  *p = 0; return keep(o);
}
char *J(JNIEnv *e, jstring s) {
  if (!s) return NULL;
  const char *u = (*e)->GetStringUTFChars(e, s, 0); char *r = strdup(u);
  (*e)->ReleaseStringUTFChars(e, s, u); return keep(r);
}
char *nosp(char *s) { char *o = s; for (char *p = s; *p; p++) if (!strchr(" \t\r\n", *p)) *o++ = *p; *o = 0; return s; }
jstring jstr(JNIEnv *e, char *s) { jstring r = (*e)->NewStringUTF(e, s); free(s); return r; }
void push(int q, char *s) {
  if (qt[q] - qh[q] < 1024) qs[q][qt[q]++ & 1023] = s; else free(s);
  pthread_cond_broadcast(&cv);
}
char *take(int q) { return qh[q] < qt[q] ? qs[q][qh[q]++ & 1023] : NULL; }
jstring pop(JNIEnv *e, int q) {
  struct timespec t; clock_gettime(CLOCK_REALTIME, &t);
  if ((t.tv_nsec += 1e8) >= 1e9) t.tv_sec++, t.tv_nsec -= 1e9;
  L; while (qh[q] == qt[q] && !pthread_cond_timedwait(&cv, &mu, &t)); char *s = take(q); U;
  return s ? jstr(e, s) : NULL;
}
void frl(char **v, int k) { while (k--) free(v[k]); free(v); }
jobjectArray A(JNIEnv *e, char **v, int k, int n, int rev) {
  n = n > k ? k : n < 0 ? 0 : n;
  jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
  for (int i = 0; i < n; i++) {
    jstring s = (*e)->NewStringUTF(e, v[rev ? k - 1 - i : i]);
    (*e)->SetObjectArrayElement(e, a, i, s); (*e)->DeleteLocalRef(e, s);
  }
  frl(v, k); return a;
}

char **rd(const char *n, int *k) {  /* our files have no empty lines */
  FILE *f = fopen(P(n), "r"); char **v = NULL, *l; *k = 0;
  while (f && fscanf(f, "%m[^\n]%*c", &l) == 1) v = realloc(v, ++*k * sizeof *v), v[*k - 1] = l;
  if (f) fclose(f);
  return v;
}
void wr(const char *n, char **v, int k) {
  FILE *f = fopen(P(n), "w");
  for (int i = 0; f && i < k; i++) if (v[i]) fprintf(f, "%s\n", v[i]);
  if (f) fclose(f);
}
/* op 0 looks up k, 1 removes it, 2 sets it; gives the old value */
char *kv(const char *n, const char *k, int op, const char *val) {
  int m, f = -1; char **v = rd(n, &m), *r = NULL; size_t z = strlen(k);
  for (int i = 0; i < m; i++) if (!strncmp(v[i], k, z) && v[i][z] == '\t') f = i;
  if (f >= 0) r = keep(strdup(v[f] + z + 1));
  if (op) {
    if (f < 0) v = realloc(v, ++m * sizeof *v), f = m - 1; else free(v[f]);
    v[f] = op == 2 ? S("%s\t%s", k, val) : NULL;
    wr(n, v, m);
  }
  frl(v, m); return r;
}
int keeps(void) { int k; char **v = rd("keep", &k); int r = !k || *v[0] != '0'; frl(v, k); return r; }

/* Targets, passwords and typed text are kept escaped. */
void end(void) { sess = openid = nrq = nh = nb = 0; }
void bye(void) { if (sess) Q(2, "left\tpeer=%s", shrt), end(); while (qh[1] < qt[1]) free(take(1)); }
void frame(void) { fresh = 1; if (sess == 2) Q(1, "frame\twidth=%d\theight=%d", fw, fh); }
void cursor(void) { cfresh = 1; Q(1, "cursor\tx=%d\ty=%d", cx, cy); }
void ask(int in, const char *why) {
  if (nrq < 16) rq[nrq++] = ++rid * 2 + in, Q(2, "request\tid=%ld\tpeer=%s\tinput=%d\treason=%s", rid, shrt, in, why);
}
void trypw(const char *p, int rem) {
  if (!p || strcmp(p, hpw)) { Q(1, p ? "password\ttarget=%s\twrong=1\tdetail=Wrong password, try again." : "password\ttarget=%s", tgt); return; }
  if (rem) kv("passwords", tgt, 2, p);
  ask(inp, ""); openid = rid;
}
jstring con(JNIEnv *e, char *t, int w, const char *p, int rem) {
  bye();  /* a new attempt ends the earlier session, and its unread lines */
  if (!*t) return ERR("Type the number of the machine to reach.");
  snprintf(last, 256, "%s", t); lastin = w;
  int ok = !strcmp(t, shrt) && hosting;
  FILE *h = keeps() ? fopen(P("history"), "a") : NULL;
  if (h) fprintf(h, "history\tshort=%s\tat=%ld\tok=%d\n", t, time(0), ok), fclose(h);
  if (!ok) return ERR("Cannot reach %s: no network here.", t);
  snprintf(tgt, 256, "%s", t); sess = 1; inp = w; memset(&st, 0, sizeof st);
  jstring r = R("connecting\tshort=%s\tinput=%d", t, w);
  trypw(p ? p : kv("passwords", t, 0, 0), rem);
  return r;
}
void key(const char *n, int down, int m) {
  int i = 0; while (i < nh && strcmp(hk[i], n)) i++;
  if (!down) { if (i < nh) memmove(hk[i], hk[--nh], 32); return; }
  if (i == nh && nh < 8) snprintf(hk[nh++], 32, "%s", n);
  st.ky++;
  for (i = 0; i < 4; i++) if (!strcmp(n, MN[i])) return;
  char *p = st.lk; *p = 0;
  for (i = 0; i < 4; i++) if (m & "\2\4\1\10"[i]) p += sprintf(p, "%s+", MN[i]);
  snprintf(p, st.lk + 96 - p, "%s", n);
}
void text(const char *t) { st.tx++; snprintf(st.lt, 1024, "%s", t); }

F(jstring, identity) { return R("identity\tshort=%s\tfingerprint=%s", shrt, fp); }
F(jstring, start, jstring fd, jstring dd) {
  L; snprintf(dir, 1024, "%s/brivozo", J(e, fd)); mkdir(dir, 0700);
  unsigned long long id; int k; char h[17], **v = rd("identity", &k);
  if (!k || sscanf(*v, "%llx", &id) < 1) { FILE *r = fopen("/dev/urandom", "r"); fread(&id, 8, 1, r); fclose(r); }
  frl(v, k); sprintf(h, "%016llx", id); wr("identity", (char *[]){h}, 1);
  if (access(P("identity"), R_OK)) RET(ERR("Cannot keep files in %s: %m.", E(dir)));
  sprintf(fp, "%.4s %.4s %.4s %.4s", h, h + 4, h + 8, h + 12);
  sprintf(shrt, "%u", (unsigned)(id >> 32) % 900000000 + 100000000);
  RET(Java_com_brivozo_app_Native_identity(e, c));
}
F(jobjectArray, history, jint n) { L; int k; char **v = rd("history", &k); RET(A(e, v, k, n, 1)); }
F(jobjectArray, recent, jint n) {
  L; int k, m = 0; char **v = rd("history", &k), **o = calloc(k + 1, sizeof *o);
  for (int i = k - 1, j; i >= 0 && m < n; i--) {  /* cuts each line to its target, newest first */
    char *t = v[i] + 14; t[strcspn(t, "\t")] = 0;
    for (j = k - 1; j > i && strcmp(v[j] + 14, t); j--);
    if (j == i) o[m++] = S("recent\tshort=%s\tsaved=%d", t, !!kv("passwords", t, 0, 0));
  }
  frl(v, k); RET(A(e, o, m, m, 0));
}
F(jstring, setKeepHistory, jboolean on) { L; wr("keep", (char *[]){on ? "1" : "0"}, 1); RET(OK); }
F(jboolean, keepsHistory) { L; RET(keeps()); }
F(jstring, clearHistory) { L; wr("history", NULL, 0); RET(OK); }
F(jstring, forgetSaved, jstring a) {
  L; char *t = E(nosp(J(e, a))); RET(kv("passwords", t, 1, 0) ? OK : ERR("No password is saved for %s.", t));
}
F(jstring, connect, jstring t, jboolean w, jstring p, jboolean rem) {
  L; char *pw = J(e, p); RET(con(e, E(nosp(J(e, t))), w, pw ? E(pw) : NULL, rem));
}
F(void, submitPassword, jstring p, jboolean rem) { L; if (sess == 1 && !openid) trypw(EJ(p), rem); U; }
F(jstring, reconnect) { L; RET(*last ? con(e, keep(strdup(last)), lastin, NULL, 0) : ERR("Nothing to reconnect to.")); }

F(jstring, signIn) {
  L; char *u = kv("signin", "user", 0, 0), *p = kv("signin", "password", 0, 0);
  if (sess != 2) RET(ERR("No session is open."));
  if (!p) RET(ERR("No sign-in is saved."));
  if (!inp) RET(ERR("This session may only watch."));
  text(u); key("tab", 1, 0); key("tab", 0, 0); text(p); key("enter", 1, 0); key("enter", 0, 0);
  RET(R("typed\tname=%s", u));
}
F(jstring, signInState) { L; char *u = kv("signin", "user", 0, 0); RET(u ? R("sign_in\tsaved=1\tname=%s", u) : R("sign_in\tsaved=0")); }
F(jstring, saveSignIn, jstring u, jstring p) {
  L; char *pw = J(e, p); if (!*pw) RET(ERR("A sign-in needs a password."));
  wr("signin", (char *[]){keep(S("user\t%s", EJ(u))), keep(S("password\t%s", E(pw)))}, 2); RET(OK);
}
F(jstring, forgetSignIn) { L; RET(unlink(P("signin")) ? ERR("No sign-in is saved.") : OK); }

F(jstring, hostStart, jint port, jstring p) {
  L; char *s = J(e, p); if (!*s) RET(ERR("Sharing needs a password."));
  free(hpw); hpw = strdup(E(s)); hosting = 1;
  RET(R("sharing\tshort=%s\tport=%d", shrt, port));
}
F(void, hostStop) {
  L; if (sess) Q(1, "closed\tdetail=The other side stopped sharing."), end();
  hosting = nrq = 0; while (qh[2] < qt[2]) free(take(2));
  U;
}
F(jboolean, isHosting) { return hosting; }
F(jstring, hostPoll) { return pop(e, 2); }
F(jstring, poll) { return pop(e, 1); }
F(jstring, say, jstring t) {
  L; if (sess != 2) RET(ERR("Nobody is connected."));
  Q(2, "chat\ttext=%s", EJ(t)); RET(OK);
}
F(jboolean, hostDecide, jlong id, jboolean allow) {
  L; int i = 0; while (i < nrq && rq[i] / 2 != id) i++;
  if (i == nrq) RET(0);
  int in = rq[i] & 1; rq[i] = rq[--nrq];
  if (id != openid) { if (allow && in) inp = 1; Q(1, "access\tinput=%d\tallowed=%d", inp, !!allow); }
  else if (!allow) Q(1, "refused\tdetail=The other side refused."), end();
  else {
    openid = 0; sess = 2; inp = in;
    Q(1, "opened\twords=%s\tinput=%d", fp, in); Q(2, "connected\tpeer=%s\tinput=%d", shrt, in);
    if (fr) frame(), cursor();
  }
  RET(1);
}
F(void, hostDisconnectPeer) {
  L; if (sess) Q(1, "closed\tdetail=The other side dropped the connection."), end(), Q(2, "left\tpeer=%s", shrt);
  U;
}
F(void, disconnect) { L; bye(); U; }
F(jboolean, releaseAll) { L; int r = nh || nb; nh = nb = 0; RET(r); }
F(jstring, stats) {
  L; if (sess != 2) RET(R("stats\tsession=0"));
  RET(R("stats\tsession=1\tpeer=%s\tinput=%d\twidth=%d\theight=%d\tframes=%ld\tpointer=%ld\tclicks=%ld\tscrolls=%ld"
        "\tkeys=%ld\ttexts=%ld\tlast_key=%s\tlast_text=%s\tlast_click=%s", tgt, inp, fw, fh, st.fr, st.pt, st.cl,
        st.sc, st.ky, st.tx, st.lk, st.lt, st.lc));
}

F(jboolean, copyPicture, jobject o, jint w, jint h) {
  L; void *d = (*e)->GetDirectBufferAddress(e, o);
  if (!fr || w != fw || h != fh || (*e)->GetDirectBufferCapacity(e, o) < (jlong)w * h * 4) RET(0);
  memcpy(d, fr, (size_t)w * h * 4); fresh = 0; st.fr++; RET(1);
}
F(jboolean, pictureIsFresh) { return fresh; }
F(jlong, pictureSize) { L; RET(fr ? (jlong)fw << 32 | fh : 0); }
F(jlong, cursorSize) { return (jlong)12 << 32 | 12; }
F(jboolean, cursorIsFresh) { return cfresh; }
F(jboolean, copyCursor, jobject o) {  /* 12x12 RGBA, white with a black border */
  L; unsigned char *d = (*e)->GetDirectBufferAddress(e, o);
  for (int i = 0; i < 144; i++) memset(d + 4 * i, i % 12 % 11 && i / 12 % 11 ? 255 : 0, 3), d[4 * i + 3] = 255;
  cfresh = 0; RET(1);
}
F(void, requestAccess, jboolean w, jstring why) { L; if (sess == 2) ask(w, EJ(why)); U; }
F(void, requestFullFrame) { L; if (sess == 2 && fr) frame(); U; }

F(void, projectionBegin, jint w, jint h, jint dpi) { bw = w; bh = h; }
F(void, projectionEnd, jstring r) { L; if (hosting) Q(2, "stopped\tdetail=%s", EJ(r)); U; }
F(jboolean, projectionSubmit, jobject b, jint w, jint h, jint stride) {
  L; unsigned char *s = (*e)->GetDirectBufferAddress(e, b);
  if (!hosting) RET(0);
  if (!fr || w != fw || h != fh) fr = realloc(fr, (size_t)w * h * 4), fw = w, fh = h;
  for (int y = 0; y < h; y++) memcpy(fr + (size_t)y * w * 4, s + (size_t)y * stride, w * 4);
  frame(); RET(1);
}

F(jboolean, sendPointer, jfloat x, jfloat y) { IN; st.pt++; cx = x; cy = y; cursor(); RET(1); }
F(jboolean, sendButton, jint b, jboolean d, jfloat x, jfloat y) {
  IN; if (!d) { nb -= nb > 0; RET(1); }
  nb++; st.cl++; snprintf(st.lc, 32, "%d,%d", (int)x, (int)y); RET(1);
}
F(jboolean, sendScroll, jfloat dx, jfloat dy, jboolean p) { IN; st.sc++; RET(1); }
F(jboolean, sendKey, jstring n, jboolean d, jint m) { IN; key(EJ(n), d, m); RET(1); }
F(jboolean, sendText, jstring t) { IN; text(EJ(t)); RET(1); }

F(jobjectArray, relayList) {
  L; int k; char **v = rd("relays", &k), *t;
  for (int i = 0; i < k; i++) t = strchr(v[i], '\t'), *t = 0, t = S("relay\taddress=%s\tenabled=%s", E(v[i]), t + 1), free(v[i]), v[i] = t;
  RET(A(e, v, k, k, 0));
}
F(jstring, relayAdd, jstring js) {
  L; char *a = J(e, js), *p = strrchr(a, ':'), d[6]; int n = 0, port = 0;
  if (!*a) RET(ERR("Type a relay address as host:port."));
  if (p && p > a && !strpbrk(a, " \t\r\n") && sscanf(p + 1, "%5[0-9]%n", d, &n) == 1 && !p[n + 1]) port = atoi(d);
  if (port < 1 || port > 65535) RET(ERR("%s is not host:port.", E(a)));
  if (kv("relays", a, 0, 0)) RET(ERR("%s is listed already.", E(a)));
  kv("relays", a, 2, "1"); RET(OK);
}
F(jstring, relaySet, jstring js, jboolean en, jboolean rm) {
  L; char *a = J(e, js); if (!kv("relays", a, 0, 0)) RET(ERR("No relay %s.", E(a)));
  kv("relays", a, rm ? 1 : 2, en ? "1" : "0"); RET(OK);
}

void bc(const char *s) { sendto(ds, s, strlen(s), 0, (void *)&dst, sizeof dst); }
void *rx(void *u) {
  char b[600], s[32], n[128], h[256]; time_t t = 0;
  for (L; drun;) {
    if (ann && hosting && time(0) != t) {  /* every second, or at once after a look */
      if (gethostname(h, 256) || !*h) strcpy(h, "This phone");
      bc(keep(S("brivozo\tshort=%s\tname=%s", shrt, E(h)))); t = time(0);
    }
    U; ssize_t m = recv(ds, b, 599, 0); L;
    b[m > 0 ? m : 0] = 0; b[strcspn(b, "\r\n")] = 0; *n = 0;
    if (!strcmp(b, "brivozo\tlook")) t = 0;
    if (sscanf(b, "brivozo\tshort=%31[^\t]\tname=%127[^\t]", s, n) < 1 || !strcmp(s, shrt)) continue;
    int i = 0; while (i < np && strcmp(pe[i].s, s)) i++;
    if (i < 32) np += i == np, strcpy(pe[i].s, s), strcpy(pe[i].n, n);
  }
  U; return u;
}
F(jstring, discoveryStart, jboolean an) {
  L; ann = an;
  if (ds < 0) {
    char *v = getenv("BRIVOZO_DISCOVERY_PORT"); int one = 1, port = v ? atoi(v) : 21337;
    dst = (struct sockaddr_in){AF_INET, htons(port)};
    ds = socket(AF_INET, SOCK_DGRAM, 0);
    for (int o = 0; o < 3; o++) setsockopt(ds, SOL_SOCKET, (int[]){SO_REUSEADDR, SO_REUSEPORT, SO_BROADCAST}[o], &one, 4);
    setsockopt(ds, SOL_SOCKET, SO_RCVTIMEO, &(struct timeval){0, 200000}, sizeof(struct timeval));
    if (bind(ds, (void *)&dst, sizeof dst)) { close(ds); ds = -1; RET(ERR("Cannot listen on port %d: %m.", port)); }
    dst.sin_addr.s_addr = htonl(0x7fffffff); drun = 1; pthread_create(&dt, NULL, rx, NULL);
  }
  RET(R("looking\tannounce=%d", ann));
}
F(jobjectArray, discoveryPeers) {
  L; char **v = calloc(np + 1, sizeof *v);
  for (int i = 0; i < np; i++) v[i] = S("machine\tshort=%s\tname=%s", pe[i].s, pe[i].n);
  RET(A(e, v, np, np, 0));
}
F(void, discoveryRefresh) { L; if (ds >= 0) np = 0, bc("brivozo\tlook"); U; }  /* heard by us too */
F(void, discoveryStop) {
  L; if (ds >= 0) { drun = 0; U; pthread_join(dt, NULL); L; close(ds); ds = -1; }
  np = 0; U;
}
