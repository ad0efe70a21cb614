/*
 * Stand-in for the game engine's native library (libhellolua.so). The engine is not rebuilt:
 * this library only lets System.loadLibrary("hellolua") and System.load succeed.
 */
int hellolua_stub_loaded(void) { return 1; }
