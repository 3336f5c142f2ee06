package v

/* Stand-in for compose-foundation's LazyItemScope under the name app/elvinex calls. */
interface g_2
