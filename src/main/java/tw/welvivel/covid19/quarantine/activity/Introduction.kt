/*
 * Holds the resource IDs for one intro page: title, description and image.
 */
package tw.welvivel.covid19.quarantine.activity

data class Introduction(
    val title: Int,
    val description: Int,
    var image: Int
)
