// Stand-in for the platform: the file services.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** The service of images (avatars, pictures): the same store, their paths set them apart. */
    public static FileService getImageFileService() {
        return ATTACHMENT;
    }
}
