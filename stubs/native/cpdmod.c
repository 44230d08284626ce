/*
 * Stand-in for libcpdmod2_v20.so, a module of the engine library set that can't be had here. BSPCfd
 * only checks that it is installed in nlibs beside the engine; nothing of it is called.
 */
int cpdmod_version = 2;
