/*
 * Holds the settings for one generated image: storage path, pixel size, optional text with its
 * font and colour, background colour, output format and whether an upload keeps an existing file.
 * The font, text colour and background getters fall back to defaults while their field is null, so
 * callers may leave them unset. The background fallback is random and changes on each call. After
 * an upload, the path field is overwritten with the location the file service returns, so getName
 * then reports the name taken from that returned path.
 */
package kd.bos.base.utils.image;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 图片参数
 * 
 * 
 */
public class ImageParam {

	/** 存储路径 */
	private String path;
	/** 宽度 */
	private int width = 180;
	/** 高度 */
	private int height = 180;
	/** 写字 */
	private String writing;
	/** 字体 */
	private Font writingFont;
	/** 字体颜色 */
	private Color writingColor;
	/** 背景颜色 */
	private Color backgroundColor;
	/*** 格式 默认png*/
	private String formatName = ImageUtils.EXTENSION_PNG.replace(".", "");
	/** 文件路径重复时,是否创建新文件 */
	private boolean CreateNewFileWhenExists;
	
	/**
	 * 获取名字
	 * 
	 * @return
	 */
	public String getName() {
		// A null path yields an empty name rather than null.
		if (path == null) {
			return "";
		}
		// The name is whatever follows the last separator; a path with no separator is returned
		// whole.
		if (path.contains(File.separator)) {
			return StringUtils.substringAfterLast(path, File.separator);
		}
		if (path.contains("/")) {
			return StringUtils.substringAfterLast(path, "/");
		}
		return path;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getWriting() {
		return writing;
	}

	public void setWriting(String writing) {
		this.writing = writing;
	}

	public Font getWritingFont() {
		// While the field is unset, each call builds a new default font.
		return writingFont == null ? new Font("Microsoft YaHei", Font.PLAIN, 80) : writingFont;
	}

	public void setWritingFont(Font writingFont) {
		this.writingFont = writingFont;
	}

	public Color getWritingColor() {
		return writingColor == null ? Color.WHITE : writingColor;
	}

	public void setWritingColor(Color writingColor) {
		this.writingColor = writingColor;
	}

	public Color getBackgroundColor() {
		// With no colour set, each call draws a fresh random colour, so read it once per image.
		return backgroundColor == null ? randomColor() : backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}
	
	public boolean isCreateNewFileWhenExists() {
		return CreateNewFileWhenExists;
	}

	/**
	 * 文件路径重复时,是否创建新文件,true:创建新文件,false:直接替换原文件,默认为false
	 * @param createNewFileWhenExists
	 */
	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		CreateNewFileWhenExists = createNewFileWhenExists;
	}

	private Color randomColor() {
		return new Color(getColorRange(), getColorRange(), getColorRange());
	}

	private int getColorRange() {
		int max = 250;
		int min = 1;
		// Math.random is below 1, so the cast gives 1 to 249; for example, 0.5 gives 0.5 * 249 + 1
		// = 125.5, which is cast to 125.
		return (int) (Math.random() * (max - min) + min);
	}
}
