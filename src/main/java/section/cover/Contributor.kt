package section.cover

import flipboard.model.Image

/**
 * One person credited on a section cover: the name shown in the author line and the image shown in
 * the face pile. A data class, so that two contributor lists with the same people compare equal.
 */
data class Contributor(val name: String?, val image: Image?)
