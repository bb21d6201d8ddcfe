package flipboard.activities

/**
 * A page of the home carousel.
 */
open class BasePageFragment : BaseFragment()
