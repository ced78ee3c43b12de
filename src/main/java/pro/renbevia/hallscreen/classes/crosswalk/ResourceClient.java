package pro.renbevia.hallscreen.classes.crosswalk;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * The page load callbacks of the XWalkView, which MainActivity overrides below SDK 28.
 */
public class ResourceClient extends XWalkResourceClient {
    public ResourceClient(XWalkView view) {
        super(view);
    }
}
