package compose.foundation.lazy

/* Stand-in for compose-foundation's LazyItemScope that app/elvinex calls. */
interface LazyItemScope
