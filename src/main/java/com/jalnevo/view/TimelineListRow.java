/*
 * Row types for a timeline list: a date header row, media rows for images and videos, a row
 * grouping several media items, and an empty padding row. A media row may be linked to a
 * SelectedImage, which then supplies the file path and the selected and start flags in place of
 * the row's own values. Without one, the row reports its own filePath and is neither selected nor
 * start.
 */
package com.jalnevo.view;

import com.calnotor.view.SelectedImage;

import java.util.List;

abstract public class TimelineListRow {


    public static class CaptureDate extends TimelineListRow {
        private String captureDate;

        public void setCaptureDate(String captureDate){
            this.captureDate = captureDate;
        }

        public String getCaptureDate() {
            return captureDate;
        }
    }

    public static class Media extends TimelineListRow {
        protected int id;
        protected String filePath;
        protected SelectedImage selectedImage;

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            // A linked SelectedImage wins over the filePath set here, so setFilePath has no
            // visible effect while one is attached.
            if ( selectedImage != null) {
                return selectedImage.getFilePath();
            } else {
                return  filePath;
            }
        }

        public boolean isSelect() {
            // A row never linked to a SelectedImage counts as neither selected nor start.
            if (selectedImage != null ) {
                return selectedImage.getSelected();
            } else {
                return false;
            }
        }



        public boolean isStart() {
            if (selectedImage != null ) {
                return selectedImage.isStart();
            } else {
                return false;
            }
        }

        public void setSelectedImage(SelectedImage selectedImage) {
            this.selectedImage = selectedImage;
        }

        public SelectedImage getSelectedImage() {
            return selectedImage;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public static class Image extends Media {
        private int width;
        private int height;


        public int getWidth(){
            return width;
        }

        public void setWidth(int width){
            this.width = width;
        }

        public int getHeight(){
            return height;
        }

        public void setHeight(int height){
            this.height = height;
        }

    }

    public static class Video extends Media {
        private long videoPlayTime;

        public void setVideoPlayTime(long videoPlayTime) {
            this.videoPlayTime = videoPlayTime;
        }

        public long getVideoPlayTime() {
            return this.videoPlayTime;
        }
    }



    public static class ImageList extends TimelineListRow {
        private List<TimelineListRow.Media> mediaList;

        /**
         * Keeps the caller's list object itself, so later changes to that list show up in this
         * row.
         */
        public void setMediaList(List<TimelineListRow.Media> mediaList) {
            this.mediaList = mediaList;
        }

        public List<TimelineListRow.Media> getMediaList(){
            return mediaList;
        }
    }

    /**
     * Carries no data; only its type tells it apart from the other rows.
     */
    public static class Padding extends TimelineListRow {

    }
}
