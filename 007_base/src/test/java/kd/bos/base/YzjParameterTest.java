/*
 * Opens the parameter form with the server URL, eid and app id as custom parameters, fills in the
 * account and password, and clicks the fetch button. A wrong captcha and a wrong password must
 * each keep the form open with an error. The expected captcha is read from the yzj_data
 * session-less cache under key captcha, in a field built from the current user id followed by the
 * account id.
 */
package kd.bos.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.host.Forms;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;

class YzjParameterTest {
    private final AbstractFormView home = new AbstractFormView(null, null, null);
    private String url;

    @BeforeEach
    void reset() {
        BaseTestData.reset();
        // The key suffix property is set and the server started before the account is registered
        // with it.
        System.setProperty("yzj.exchange.keysuffix", "YOUR_KEY_SUFFIX");
        YzjServer yzj = (YzjServer) Services.get("YzjServer");
        // start returns the URL that login passes to the form as yzjurl.
        url = YzjServer.start();
        yzj.addAccount("10109", "admin", "pw", "YOUR_APP_ID");
    }

    private AbstractFormView login(String account, String password) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_yzjparam_form");
        p.setCustomParams(Map.of("yzjurl", url, "eid", "10109", "syzjappid", "YOUR_APP_ID"));
        AbstractFormView form = Forms.open(p, home);
        // Opening the form must draw a captcha as an inline JPEG data URL.
        assertTrue(((Image) form.getControl("imageap")).getUrl().startsWith("data:image/jpeg;base64,"));
        form.getModel().setValue("yzj_account_number", account);
        form.getModel().setValue("yzj_password", password);
        return form;
    }

    private static String captcha() {
        RequestContext c = RequestContext.get();
        // The cache field is the user id and account id joined as one string.
        return (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("yzj_data").get("captcha", c.getCurrUserId() + c.getAccountId());
    }

    @Test
    void aWrongCaptchaOrPasswordIsRefused() {
        AbstractFormView form = login("admin", "pw");
        String first = captcha();
        // The captcha with an extra character fails, so the password is never the cause of this
        // first error.
        form.getModel().setValue("verifycode", first + "x");
        form.click("get_yzjparam_btn");
        assertFalse(form.isClosed());
        assertTrue(form.getMessages().get(0).contains("验证码错误"), form.getMessages().toString());

        form.getModel().setValue("yzj_password", "bad");
        // The captcha from before is used again, and the second message must come from the
        // server's credential check.
        form.getModel().setValue("verifycode", first);
        form.click("get_yzjparam_btn");
        assertFalse(form.isClosed());
        assertTrue(form.getMessages().get(1).contains("wrong account or password"), form.getMessages().toString());
        // Each click draws a new captcha, so the first one no longer matches the cache.
        assertTrue(!first.equals(captcha()), "each try draws a new captcha");
    }
}
