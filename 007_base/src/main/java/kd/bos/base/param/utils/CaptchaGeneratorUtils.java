package kd.bos.base.param.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.login.VerifyCode;

import org.apache.commons.codec.binary.Base64;

/**
 * 验证码生成工具类
 *
 */
public class CaptchaGeneratorUtils {

    /**
     * 生成验证码
     *
     * @return 生成的验证码信息
     * @throws IOException 图片写入失败
     */
    public static Map<String, Object> generatorCaptcha() throws IOException {
        // 返回数据对象
        Map<String, Object> resultMap = new HashMap<>(8);

        // 验证码对象（生成验证码，获取验证码文本）
        VerifyCode verifyCode = new VerifyCode();
        // 获取生成的图片
        BufferedImage verifyCodeImage = verifyCode.getImage();

        // 生成的验证码图片的输出流对象
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 图片写到输出流对象中
        ImageIO.write(verifyCodeImage, "JPEG", outputStream);
        // 将输出流对象中的内容转换为 byte 数组，然后将 byte 数组通过 Base64 编码成 base64 格式的字符串
        String content = Base64.encodeBase64String(outputStream.toByteArray());
        // 验证码文本
        String verifycode = verifyCode.getText();

        // 在 base64 字符串前加上 data URI 头部，便于直接作为图片显示
        content = "data:image/jpeg;base64," + content;

        // Both the image and its answer text come from the same VerifyCode instance, so they
        // match. The caller must keep "verifycode" on the server side for checking and send only
        // "content" to the client.
        resultMap.put("content", content);
        resultMap.put("verifycode", verifycode);

        // A new captcha is built on each call. An IOException from ImageIO.write reaches the
        // caller with no map returned.
        return resultMap;
    }


}
