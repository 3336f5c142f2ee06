package compose.animation

/* Stand-in for compose-animation's AnimatedVisibilityScope that app/elvinex calls. */
interface AnimatedVisibilityScope
