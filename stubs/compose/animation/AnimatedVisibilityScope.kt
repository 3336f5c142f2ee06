package p

/* Stand-in for compose-animation's AnimatedVisibilityScope under the name app/elvinex calls. */
interface d_2
