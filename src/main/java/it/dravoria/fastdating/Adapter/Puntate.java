/*
 * Holds the data for one video entry as six independent strings, with a getter and setter for
 * each. CustomAdapter_puntate reads five of them to fill a list row: title, subtitle, duration,
 * date and image location. objectId_video is only stored and returned, and no shown code displays
 * it. Setters and the constructor check nothing, so nulls and empty strings are kept as given.
 */
package it.dravoria.fastdating.Adapter;

public class Puntate {

   private String title_video;
   private String subtitle_video;
   private String video_durata;
   private String data_video;
   /**
    * The adapter passes this value to Picasso's load, so it must be a location Picasso can resolve
    * for the thumbnail to appear.
    */
   private String foto_video;
   private String objectId_video;




    public String getTitle_video() {
        return title_video;
    }

    public void setTitle_video(String title_video) {
        this.title_video = title_video;
    }

    public String getSubtitle_video() {
        return subtitle_video;
    }

    public void setSubtitle_video(String subtitle_video) {
        this.subtitle_video = subtitle_video;
    }

    public String getVideo_durata() {
        return video_durata;
    }

    public void setVideo_durata(String video_durata) {
        this.video_durata = video_durata;
    }

    public String getData_video() {
        return data_video;
    }

    public void setData_video(String data_video) {
        this.data_video = data_video;
    }

    public String getFoto_video() {
        return foto_video;
    }

    public void setFoto_video(String foto_video) {
        this.foto_video = foto_video;
    }

    public String getObjectId_video() {
        return objectId_video;
    }

    public void setObjectId_video(String objectId_video) {
        this.objectId_video = objectId_video;
    }




    /**
     * All six parameters are Strings, so swapping two arguments still compiles. Callers must keep
     * this exact order: title, subtitle, duration, date, image, object id.
     */
    public Puntate(String title_video, String subtitle_video, String video_durata, String data_video, String foto_video,
                   String objectId_video){
        this.title_video = title_video;
        this.subtitle_video = subtitle_video;
        this.video_durata = video_durata;
        this.data_video = data_video;
        this.foto_video = foto_video;
        this.objectId_video = objectId_video;

    }
}
