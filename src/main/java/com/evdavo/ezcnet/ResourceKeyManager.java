/*
 * Saves and deletes "resourcekey" config codes owned by the workspace user. createConfigCode
 * either writes under the key it is given or under a freshly generated one, and in the second case
 * it then removes the previous key. deleteConfigCode removes a key by saving a "**DELETED**"
 * marker over it.
 */
package com.evdavo.ezcnet;

import org.jdom2.Element;

public class ResourceKeyManager {
    XmlResponse context = null;

    public ResourceKeyManager(final XmlResponse context) {
        this.context = context;
    }

    public String createConfigCode(final String valueKey, final String validityTs, final Boolean newKey, final String notes) {

        final Element rootParam = new Element("parameters");

        rootParam.setAttribute("userid", context.getWorkspace().getUserId());

        // With newKey, valueKey is the key being replaced rather than the key that is written.
        String code = newKey ? ConcernProcessor.generateId() : valueKey;

        final Element tmpConfigCode = new Element("configcode");
        tmpConfigCode.setAttribute("id", "resourcekey");
        tmpConfigCode.setAttribute("key", code);
        if ((validityTs != null) && (!"".equals(validityTs))) {
            tmpConfigCode.setAttribute("validityts", validityTs);
        }
        tmpConfigCode.setAttribute("comment", notes);
        tmpConfigCode.setAttribute("owner", context.getWorkspace().getUserId());
        tmpConfigCode.addContent(rootParam);

        // Any nonzero save result returns null, and the old key is then left in place.
        final int ret = ConfigCode.saveElement(context, tmpConfigCode);
        if (ret != 0) {
            return null;
        }

        // The old key is removed only after the new one has been saved, so a failed save never
        // leaves the user without a key.
        if (newKey) {
            deleteConfigCode(valueKey);
        }

        return code;
    }

    public void deleteConfigCode(final String currentKeyValue) {

        // A null or empty key is ignored, so rotating with no previous key simply creates the new
        // one.
        if ((currentKeyValue == null) || ("".equals(currentKeyValue))) {
            return;
        }
        final Element tmpConfigCode = new Element("configcode");
        tmpConfigCode.setAttribute("id", "resourcekey");
        tmpConfigCode.setAttribute("key", currentKeyValue);
        // Deletion is an ordinary save whose content is this marker text, and the save result is
        // ignored.
        tmpConfigCode.setText("**DELETED**");

        ConfigCode.saveElement(context, tmpConfigCode);
    }

}
