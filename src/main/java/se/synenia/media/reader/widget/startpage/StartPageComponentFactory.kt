/*
 * Maps each start page part to its component through an exhaustive when over the part types.
 */
package se.synenia.media.reader.widget.startpage

import se.synenia.domain.model.startpage.StartPagePart

/** Makes the component of a start page part. */
object StartPageComponentFactory {
    /**
     * Lives as long as the object, so successive TitleGroup components get 1, 2, 3, ... and the
     * count is never reset.
     */
    private var titleGroupCount = 0

    fun createComponentFromPart(part: StartPagePart): StartPageProgressComponent = when (part) {
        is StartPagePart.Carousel -> CarouselStartPageComponent(part.params)
        is StartPagePart.Text -> TextStartPageComponent(part.params)
        is StartPagePart.TitleGroup -> TitleGroupStartPageComponent(++titleGroupCount, part.params)
        is StartPagePart.LatestIssueHeader -> LatestIssueHeaderStartPageComponent(part.params)
    }
}
