package org.apache.catalina.realm;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.tomcat.util.security.ConcurrentMessageDigest;

/**
 * 重写了JNDIRealm的compareCredentials方法
 * <p>
 * 当存储的密码以{MD5}开头时，对传递进来的credentials做MD5摘要并进行Base64编码，再与存储的密码比较；
 * 否则按纯文本比较，仍不匹配时交由父类的实现处理。
 *
 */
public class MD5JNDIRealm extends JNDIRealm {

    /**
     * Return <code>true</code> if the specified credentials match the
     * password of the specified user.
     *
     * @param context  The directory context on which to search
     * @param info     The User to check
     * @param credentials The credentials to check
     * @throws NamingException in case a naming exception stops authorization
     */
    @Override
    protected boolean compareCredentials(DirContext context,
                                         User info,
                                         String credentials)
            throws NamingException {
        //判断传进来的credentials是否为null
        if (credentials == null) {
            return false;
        }

        //判断info是否为null
        if (info == null) {
            return false;
        }

        String password = info.getPassword();
        if (password == null) {
            return false;
        }

        boolean validated = false;
        boolean md5Password = password.startsWith("{MD5}");

        if (hasMessageDigest("MD5") && md5Password) {//如果是带MD5加密的密文登录
            //对传入的credentials做md5摘要并Base64编码，再与去掉{MD5}前缀的密码进行对比
            synchronized (this) {
                String storedDigest = password.substring(5);
                byte[] digest = ConcurrentMessageDigest.digestMD5(credentials.getBytes(StandardCharsets.UTF_8));
                String digestedPassword = Base64.getEncoder().encodeToString(digest);
                validated = storedDigest.equals(digestedPassword);
            }
        }

        if (!validated && !md5Password && password.equals(credentials)) {// 如果是纯文本的密码登录
            validated = true;
        }

        //如果上两从个操作成功，则直接返回true
        if (validated) {
            return validated;
        }

        //如果上两个从个操作失败，则返回父类的实现方法返回值
        return super.compareCredentials(context, info, credentials);
    }

}
