/*
 * Builds a set IQ in a custom archive-query namespace, addressed to the server domain. The child
 * element carries a random query id, an optional data form with a start date and a hidden vCard
 * version field, and a result-set element that is always appended.
 */
package com.cylevel.youchat.muc.repository.remote;

import com.cylevel.youchat.util.StringUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.util.XmppDateTime;

public class MamQueryIq extends IQ {
    private Date startDate;
    private String queryId;
    private String vcardVersion;

    public MamQueryIq(String serverDomain, String vcardVersion) {
        super("query", "urn:xmpp:mam:yc:1");
        setType(Type.set);
        setTo(serverDomain);
        // A new stanza id is made per instance, so each query object gets its own id.
        queryId = StanzaIdUtil.newStanzaId();
        this.vcardVersion = vcardVersion;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("queryid", queryId);
        xml.rightAngleBracket();

        DataForm dataForm = new DataForm(DataForm.Type.submit);
        if (startDate != null) {
            FormField startDateField = new FormField("start");
            startDateField.addValue(XmppDateTime.formatXEP0082Date(startDate));
            dataForm.addField(startDateField);
        }
        // The version field is added only when StringUtils.isEmpty reports the value as non-empty.
        if (!StringUtils.isEmpty(vcardVersion)) {
            FormField vCardVersionField = new FormField("FORM_TYPE");
            vCardVersionField.setType(FormField.Type.hidden);
            vCardVersionField.setLabel("vcardver");
            vCardVersionField.addValue(vcardVersion);
            dataForm.addField(vCardVersionField);
        }
        // Without this check a form with no fields would be written; when neither a start date nor
        // a version is set, the form is left out.
        if (dataForm.getFields().size() > 0) {
            xml.element(dataForm);
        }

        // The result set always follows the form, with max 0 and an empty before value, whatever
        // the form contains.
        xml.element(new RSMSet(0, "", RSMSet.PageDirection.before));
        return xml;
    }
}
