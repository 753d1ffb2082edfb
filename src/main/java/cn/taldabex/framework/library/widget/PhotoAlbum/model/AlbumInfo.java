/*
 * Holds one folder's path, a name taken from that path, a count and four corner image paths; every
 * member is a plain getter or setter except folderName, which only setFolderPath fills.
 */
package cn.taldabex.framework.library.widget.PhotoAlbum.model;

public class AlbumInfo {
    private String folderName, folderPath;
    private int count;

    private String topLeftImage, topRightImage;
    private String bottomLeftImage, bottomRightImage;

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        // The name keeps its leading slash: "/sdcard/DCIM/Camera" gives "/Camera"; a path with no
        // slash makes lastIndexOf return -1 and substring throw, and a null path throws before
        // either field is set.
        this.folderName = folderPath.substring(folderPath.lastIndexOf("/"));
        this.folderPath = folderPath;
    }

    public String getTopLeftImage() {
        return topLeftImage;
    }

    public void setTopLeftImage(String topLeftImage) {
        this.topLeftImage = topLeftImage;
    }

    public String getTopRightImage() {
        return topRightImage;
    }

    public void setTopRightImage(String topRightImage) {
        this.topRightImage = topRightImage;
    }

    public String getBottomLeftImage() {
        return bottomLeftImage;
    }

    public void setBottomLeftImage(String bottomLeftImage) {
        this.bottomLeftImage = bottomLeftImage;
    }

    public String getBottomRightImage() {
        return bottomRightImage;
    }

    public void setBottomRightImage(String bottomRightImage) {
        this.bottomRightImage = bottomRightImage;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
