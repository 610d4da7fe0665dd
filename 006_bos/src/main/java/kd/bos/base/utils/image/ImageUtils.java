/*
 * Turns image settings into uploaded images in stages: each ImageParam is drawn into an RGB
 * BufferedImage, encoded into an in-memory stream, wrapped as a FileItem and sent to the image
 * file service. Each public stage calls the one before it and returns an empty map when that stage
 * produced nothing, so a null or empty list ends quietly. Results are keyed by the ImageParam
 * instance, and ImageParam does not override equals or hashCode, so the same instance listed twice
 * collapses into one entry.
 */
package kd.bos.base.utils.image;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

/**
 * 图片工具类
 * 
 * 
 */
public class ImageUtils {
	
	private ImageUtils() {
	};
	
	private static Log logger = LogFactory.getLog(ImageUtils.class);
	
	public static final String FOLDER_IMAGES = "images";
	private static final String DATE_FOLDER_FORMAT = "yyyyMM";
	public static final String EXTENSION_PNG = ".png";
	

	/**
	 * 创建图片缓冲Map
	 * 
	 * @return
	 */
	public static Map<ImageParam, BufferedImage> createBufferedImage(List<ImageParam> imageList) {
		if (CollectionUtils.isEmpty(imageList)) {
			return new HashMap<>(0);
		}
		Map<ImageParam, BufferedImage> bufferedImageMap = new HashMap<>(imageList.size());
		for (ImageParam imageParam : imageList) {
			bufferedImageMap.put(imageParam, createBufferedImage(imageParam));
		}
		return bufferedImageMap;
	}

	private static BufferedImage createBufferedImage(ImageParam imageParam) {
		int width = imageParam.getWidth();
		int height = imageParam.getHeight();
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		// The background is read once here, so an unset colour gives one random colour for the
		// whole image.
		g2.setColor(imageParam.getBackgroundColor());
		g2.fillRect(0, 0, width, height);
		// Null, empty or whitespace-only text returns the plain filled image without setting a
		// font.
		if (imageParam.getWriting() == null || imageParam.getWriting().trim().length() == 0) {
			return bi;
		}
		g2.setFont(imageParam.getWritingFont());
		g2.setColor(imageParam.getWritingColor());
		FontRenderContext context = g2.getFontRenderContext();
		// Bounds are measured with the graphics' own render context so the text can be centred; a
		// string wider than the image gives a negative x and is clipped on both sides.
		Rectangle2D bounds = imageParam.getWritingFont().getStringBounds(imageParam.getWriting(), context);
		double x = (width - bounds.getWidth()) / 2;
		double y = (height - bounds.getHeight()) / 2;
		// getY of the bounds is the negative distance from baseline to top, and drawString takes a
		// baseline. For a 180 by 180 image with bounds 100 wide, 100 high and y of -80, x is 40,
		// the top is 40 and the baseline is 120.
		double ascent = -bounds.getY();
		double baseY = y + ascent;
		g2.drawString(imageParam.getWriting(), (int) x, (int) baseY);
		return bi;
	}

	/**
	 * 创建图片输入流
	 * 
	 * @param imageList
	 */
	public static Map<ImageParam, InputStream> createImageInputStream(List<ImageParam> imageList) {
		Map<ImageParam, BufferedImage> bufferedImageMap = createBufferedImage(imageList);
		if (CollectionUtils.isEmpty(bufferedImageMap)) {
			return new HashMap<>(0);
		}
		Map<ImageParam, InputStream> inputStreamMap = new HashMap<>(bufferedImageMap.size());
		// One try covers the whole loop, so an IOException stops it and only the images encoded
		// before it are returned.
		try {
			for (Map.Entry<ImageParam, BufferedImage> bufferedImageEntry : bufferedImageMap.entrySet()) {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				ImageOutputStream imOut = ImageIO.createImageOutputStream(bs);
				ImageParam imageParam = bufferedImageEntry.getKey();
				ImageIO.write(bufferedImageEntry.getValue(), imageParam.getFormatName(), imOut);
				inputStreamMap.put(imageParam, new ByteArrayInputStream(bs.toByteArray()));
			}
		} catch (IOException e) {
			logger.info("生成图片输入流失败：" + e.getMessage());
		}
		return inputStreamMap;
	}

	/**
	 * 创建上传文件对象
	 * 
	 * @param imageList
	 * @return
	 */
	public static Map<ImageParam, FileItem> createUploadFileItem(List<ImageParam> imageList) {
		Map<ImageParam, InputStream> inputStreamMap = createImageInputStream(imageList);
		if (CollectionUtils.isEmpty(inputStreamMap)) {
			return new HashMap<>(0);
		}
		Map<ImageParam, FileItem> fileItemMap = new HashMap<>(inputStreamMap.size());
		for (Map.Entry<ImageParam, InputStream> inputStreamEntry : inputStreamMap.entrySet()) {
			ImageParam imageParam = inputStreamEntry.getKey();
			FileItem fileItem = new FileItem(imageParam.getName(), imageParam.getPath(), inputStreamEntry.getValue());
			fileItem.setCreateNewFileWhenExists(imageParam.isCreateNewFileWhenExists());
			fileItemMap.put(imageParam, fileItem);
		}
		return fileItemMap;
	}

	/**
	 * 上传图片
	 * 
	 * @param imageList
	 */
	public static void uploadImage(List<ImageParam> imageList) {
		Map<ImageParam, FileItem> fileItemMap = createUploadFileItem(imageList);
		if (CollectionUtils.isEmpty(fileItemMap)) {
			return;
		}
		FileService fileService = FileServiceFactory.getImageFileService();
		for (Map.Entry<ImageParam, FileItem> fileItemEntry : fileItemMap.entrySet()) {
			ImageParam imageParam = fileItemEntry.getKey();
			FileItem fileItem = fileItemEntry.getValue();
			// The returned path replaces the caller's path, so after this method returns the
			// caller finds the stored location in its own ImageParam.
			String fileServerPath = fileService.upload(fileItem);
			imageParam.setPath(fileServerPath);
 		}
	}

	/**
	 * 上传图片
	 * 
	 * @param imageParam
	 */
	public static void uploadImage(ImageParam imageParam) {
		// A null parameter is ignored rather than passed on as a list element.
		if (imageParam == null) {
			return;
		}
		List<ImageParam> imageList = new ArrayList<>(1);
		imageList.add(imageParam);
		uploadImage(imageList);
	}

	/**
	 * 获取图片默认的存储文件夹
	 * 
	 * @param entryEntityNumber
	 * @return
	 */
	public static String getImageAbstractFolder(String entryEntityNumber) {
		// The result has the form /tenant/account/month/appNumber/form/images/, where month is the
		// current year and month as six digits, and it always ends with a slash.
		StringBuilder path = new StringBuilder("/");
		path.append(RequestContext.get().getTenantId());
		path.append("/");
		path.append(RequestContext.get().getAccountId());
		path.append("/");
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FOLDER_FORMAT);
		String date = sdf.format(new Date());
		path.append(date);
		path.append("/");
		BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
		// The form number is resolved to its app id, then to the app number used as a folder name.
		String appId = bizAppService.getAppIdByFormNum(entryEntityNumber);
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		path.append(appNumber);
		path.append("/");
		path.append(entryEntityNumber);
		path.append("/");
		path.append(FOLDER_IMAGES);
		path.append("/");
		return path.toString();
	}
}
