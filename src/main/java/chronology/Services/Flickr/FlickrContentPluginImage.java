/*
 * Wraps one Flickr photo for the timeline: the PhotoInfo is attached through setPhotoInfo after
 * construction, and the ContentPluginIF getters read title, owner, dates, page links and
 * downloaded images from it, mostly returning null or "" while it is unset. Two inner iterators
 * turn the same PhotoInfo into batches: the comment iterator yields one list of all comments, and
 * the related-groups iterator yields the owner, then the albums, then the tags, each wrapped as a
 * group plugin built on the shared FlickrServicePlugin. Tags, one user and albums added through
 * addTag, addUser and addAlbum are kept apart from PhotoInfo and back the isInclude lookups.
 * Equality, hashing and ordering all go by getID, so a TreeSet of these holds one entry per photo
 * ID.
 */
package chronology.Services.Flickr;

import chronology.Model.MusicAlbumInfo;
import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.Photo;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.Tag;
import chronology.Services.Flickr.ImageService.User;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Flickr サービスでの画像コンテンツデータ情報を表すクラスです。
 *
 * Flickr サービスから取得したタグ情報などの関連情報を加えて、ライフマップに関連する
 * 情報の提供を行います。
 */
public class FlickrContentPluginImage implements ContentPluginIF, Comparable<FlickrContentPluginImage> {
    /**
     * 関連コメント情報を巡回するIteratorです。
     */
    private class FlickrContentPluginImageCommentIterator implements Iterator<List<Comment>> {
        /**
         * 関連コメントを持つFlickrの画像サービス情報です。
         */
        private PhotoInfo m_photo_info = null;
        
        /**
         * 指定の関連コメントを持つ画像サービス情報からIteratorを構築します。
         *
         * @param photo_info 関連コメントを持つ画像サービス情報 
         */
        FlickrContentPluginImageCommentIterator(PhotoInfo photo_info) {
            // Keeps the PhotoInfo reference the outer object had when the iterator was created, so
            // a later setPhotoInfo on the outer object does not change what this iterator reads.
            m_photo_info = photo_info;
        }
        
        /* (非 Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // The comment iterator has exactly one step: true before the first next() call, false
            // after it, since that one call collects every comment at once.
            return !mb_search_end;
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#next()
         */
        public List<Comment> next() {
            // A new list is built on every call, so a call past the end (with assertions disabled)
            // returns an empty list rather than null.
            List<Comment> result = new LinkedList<Comment>();
            
            if (!mb_search_end) {
                Comment new_item = null;
                for (chronology.Services.Flickr.ImageService.Comment comment : m_photo_info.getComments()) {
                    User owner = comment.getOwner();
                    
                    // Comment情報からlifemap内で使用するコメント情報を生成します。
                    String text = comment.getComment();
                    // Flickr comments are given no link of their own here, so this stays null for
                    // every comment.
                    URI comment_related_uri = null;
                    String user_name = owner.getName();
                    URI user_related_uri = null;
                    // The commenter becomes a user group keyed by the owner's ID and sharing this
                    // object's service plugin, so following it searches the same service.
                    GroupPluginIF user_related_group = new FlickrGroupPluginUser(m_service_plugin, owner.getID());
                    String user_page = owner.getUserPhotoPage();
                    // With no photo page, or a page string that fails URI parsing (the exception
                    // is printed), the user link stays null and the comment is still added.
                    if (user_page != null) {
                        try {
                            user_related_uri = new URI(user_page);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // lifemap内で使用するコメント情報の生成
                    new_item = new Comment(text, comment_related_uri, user_name, user_related_uri, user_related_group);
                    
                    // result にコメントを設定
                    result.add(new_item);
                }
                
                // 次以降のcall用にこのIteratorが終端まで巡回したものとする
                mb_search_end = true;
            } else {
                // このIteratorの終端以降でcallされた場合は、空のリストを返します。
                assert (false);
            }
            
            // For a photo with three comments this returns a list of three Comment objects on the
            // first call.
            return result;
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            // 何もしない。
        }
        /**
         * このIteratorが対象全てのnextメソッドのcallを終えたかどうかを示すboolean値を
         * 保持します。
         */
        private boolean mb_search_end = false;
    }
    
    /**
     * 関連画像グループ情報を巡回するIteratorです。
     */
    private class FlickrContentPluginImageRelatedGroupsIterator implements Iterator<List<GroupPluginIF>> {
        /**
         * 関連アルバム情報を持つFlickrのPhotoInfo情報です。
         */
        private final PhotoInfo m_photo_info;
        
        /**
         * 指定の関連アルバムを持つPhotoInfo情報からIteratorを構築します。
         *
         * @param photo_info 関連アルバムを持つPhotoInfo情報 
         */
        FlickrContentPluginImageRelatedGroupsIterator(PhotoInfo photo_info) {
            // Captures the PhotoInfo at creation, as the comment iterator does.
            m_photo_info = photo_info;
        }
        
        /* (非 Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // The groups iterator has three steps, user, albums and tags, and ends only after all
            // three flags are set.
            if (mb_search_tag && mb_search_album && mb_search_user) {
                return false;
            } else {
                return true;
            }
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#next()
         */
        public List<GroupPluginIF> next() {
            // Each step gets a new list, which may be empty, for example when the photo has no
            // owner or no albums.
            List<GroupPluginIF> result = new ArrayList<GroupPluginIF>();
            
            // Steps run in a fixed order: the first call finds mb_search_user false and takes the
            // else branch (owner), the second sets mb_search_album (albums), the third sets
            // mb_search_tag (tags); a fourth call hits the assertion and returns an empty list.
            if (mb_search_user) {
                if (!mb_search_album) {
                    GroupPluginIF new_item;
                    
                    // One FlickrGroupPluginAlbum is made per album, keyed by the album ID.
                    Set<Album> albums = m_photo_info.getAlbums();
                    for (Album album : albums) {
                        // PhotoInfo#getAlbums()の結果をnew_item に設定
                        new_item = new FlickrGroupPluginAlbum(m_service_plugin, album.getID());
                        result.add(new_item);
                    }
                    
                    // アルバムの巡回を完了したものとする
                    mb_search_album = true;
                } else if (!mb_search_tag) {
                    GroupPluginIF new_item;
                    
                    // Tag groups are keyed by the tag text itself, which is also their ID and
                    // name.
                    Set<Tag> tags = m_photo_info.getTags();
                    for (Tag tag : tags) {
                        // PhotoInfo#getTags()の結果をnew_item に設定
                        new_item = new FlickrGroupPluginTag(m_service_plugin, tag.getTag());
                        result.add(new_item);
                    }

                    // mb_search_tagを真とすることで、hasNext()内から
                    // このIterator生成時の取得データの巡回が完了できたことを
                    // 伝える
                    mb_search_tag = true;
                } else {
                    // このIteratorの終端以降でcallされた場合は、空のリストを返します。
                    assert (false);
                }
            } else {
                // ユーザ -> アルバム -> タグ の順に検索を行なう
                GroupPluginIF new_item;
                
                // ユーザ関連の情報を設定
                User owner = m_photo_info.getOwner();
                // A missing owner still marks the user step done, so the first batch is empty and
                // hasNext stays true for albums and tags.
                if (owner != null) {
                    new_item = new FlickrGroupPluginUser(m_service_plugin, owner.getID());
                    result.add(new_item);
                }
                
                // ユーザの巡回を完了したものとする
                mb_search_user = true;
            }
            
            return result;
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            // 何もしない。
        }
        
        /**
         * このIteratorが対象の極一部のnextメソッドのcallを終えたかどうかを示す
         * boolean値を保持します。
         */
        private boolean mb_search_user = false;
 
        /**
         * このIteratorが対象の極一部のnextメソッドのcallを終えたかどうかを示す
         * boolean値を保持します。
         */
        private boolean mb_search_album = false;
 
        /**
         * このIteratorが対象全てのnextメソッドのcallを終えたかどうかを示すboolean値を
         * 保持します。
         */
        private boolean mb_search_tag = false;
    }
    
    /**
     * FlickrContentPluginImageインスタンスを作成します。
     *
     * @param service_plugin このクラスで扱うFlickrデータの取得元となる
     *                       FlickrServicePluginインスタンス 
     */
    FlickrContentPluginImage(FlickrServicePlugin service_plugin) {
        // 親クラスの初期化
        super();
        
        // インスタンス変数の初期化
        m_service_plugin = service_plugin;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#canSave()
     */
    public boolean canSave() {
        // Flickr image content always reports that it cannot be saved.
        return false;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#createRelatedCommentsIterator()
     */
    public Iterator<List<Comment>> createRelatedCommentsIterator() {
        // A new iterator per call, so each caller gets its own single pass over the comments as
        // they stand in the current PhotoInfo.
        return new FlickrContentPluginImageCommentIterator(m_photo_info);
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#createRelatedGroupsIterator()
     */
    public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator() {
        // A new iterator per call, starting again at the user step.
        return new FlickrContentPluginImageRelatedGroupsIterator(m_photo_info);
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getStartDate()
     */
    public Date getStartDate() {
        // m_taken_date_startが未設定の場合は、新規設定
        if ((m_taken_date_start == null) && (m_photo_info != null)) {
            // The date is cached on first read; once set, a later setPhotoInfo does not replace
            // it, while a null PhotoInfo leaves it null so a later call tries again.
            m_taken_date_start = m_photo_info.getDateTakenStart();
        }
        
        return m_taken_date_start;
    }
    
    /**
     * End of the taken-date range, cached the same way as getStartDate.
     */
    public Date getEndDate() {
        // m_taken_date_endが未設定の場合は、新規設定
        if ((m_taken_date_end == null) && (m_photo_info != null)) {
            m_taken_date_end = m_photo_info.getDateTakenEnd();
        }
        
        return m_taken_date_end;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getID()
     */
    public String getID() {
        // Null until a PhotoInfo has been set.
        String result = null;
        
        if (m_photo_info != null) {
            result = m_photo_info.getID();
        }
        
        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getThumbnail()
     */
    public Image getThumbnail() {
            // Prefers the thumbnail size and falls back to medium; the image is downloaded on
            // every call, not cached, and the result is null when there is no PhotoInfo, no photo
            // in either size, a malformed source URL or a read failure.
            Image result = null;
        if (m_photo_info != null) {
            Photo photo = m_photo_info.getPhoto(Photo.ImageSize.SIZE_THUMBNAIL);
            if (photo == null) {
                // 期待どおりのサイズが画像サービスから返らない場合は
                // 期待サイズに近い画像サイズを設定します。
                photo = m_photo_info.getPhoto(Photo.ImageSize.SIZE_MEDIUM);
            }
            if (photo != null) {
                URL url = null;
                try {
                    // The source string from the Photo is used directly as the download URL; a
                    // malformed one is printed and the method returns null.
                    url = new URL(photo.getSource());
                    // URLから、画像のInputStreamを獲得する
                    try (InputStream is = new BufferedInputStream(url.openConnection().getInputStream())) {
                        // InputStreamから、ImageIO#read()メソッドを使い、
                        // Imageを獲得する。
                        result = ImageIO.read(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getImage()
     */
    public Image getImage() {
        Image result = null;
        if (m_photo_info != null) {
            // Same download steps as getThumbnail, but prefers the large size before falling back
            // to medium.
            Photo photo = m_photo_info.getPhoto(Photo.ImageSize.SIZE_LARGE);
            if (photo == null) {
                // 期待どおりのサイズが画像サービスから返らない場合は
                // 期待サイズに近い画像サイズを設定します。
                photo = m_photo_info.getPhoto(Photo.ImageSize.SIZE_MEDIUM);
            }
            if (photo != null) { 
                URL url = null;
                try {
                    url = new URL(photo.getSource());
                    // URLから、画像のInputStreamを獲得する
                    try (InputStream is = new BufferedInputStream(url.openConnection().getInputStream())) {
                        // InputStreamから、ImageIO#read()メソッドを使い、
                        // Imageを獲得する。
                        result = ImageIO.read(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getRelatedURI()
     */
    public URI getRelatedURI() {
        // Null when there is no PhotoInfo, no photo page, or a page string that fails URI parsing.
        URI result = null;
        
        if (m_photo_info != null) {
            String photo_page = m_photo_info.getPhotoPage();
            if (photo_page != null) {
                try {
                    result = new URI(photo_page);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getTitle()
     */
    public String getTitle() {
        // Starts as "" so an unset PhotoInfo gives an empty title; otherwise whatever
        // PhotoInfo.getTitle returns is passed through.
        String result = "";
        
        if (m_photo_info != null) {
            result = m_photo_info.getTitle();
        }
        
        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getUserName()
     */
    public String getUserName() {
        // "" when there is no PhotoInfo or the photo has no owner.
        String result = "";
        
        if (m_photo_info != null) {
            User owner = m_photo_info.getOwner();
            if (owner != null) {
                result = owner.getName();
            }
        }
        
        return result;
    }
    
    /* (非 Javadoc)
     * @see chronology.ServicePlugin.ContentPluginIF#getUserRelatedURI()
     */
    public URI getUserRelatedURI() {
        // The owner's photo page as a URI, or null at any missing step or on a parse failure,
        // which is printed.
        URI result = null;
        
        if (m_photo_info != null) {
            User owner = m_photo_info.getOwner();
            if (owner != null) {
                String owner_page = owner.getUserPhotoPage();
                if (owner_page != null) {
                    try {
						result = new URI(owner_page);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
                }
            }
        }
        
        return result;
    }
    
	/**
	 * Two distinct objects are equal when their photo IDs match, which is what lets TreeSet and
	 * HashSet copies hold one entry per photo; this relies on getID, so a PhotoInfo should be set
	 * first.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	        return true;
	    }
	    if (obj instanceof FlickrContentPluginImage) {
	        FlickrContentPluginImage other = (FlickrContentPluginImage) obj;
	        return (other.getID().equals(getID()) );
	    }
	    return false;
	}
	
	/**
	 * Hashes the same ID used by equals and compareTo so the three stay consistent.
	 */
	@Override
	public int hashCode() {
		return getID().hashCode();
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(FlickrContentPluginImage image) {
		// idの結果を比較する
		return getID().compareTo(image.getID());
	}
	
    /**
     * このFlickrデータ情報を画像サービスから取得するためのサービス情報の
     * プロバイダを表すFlickrServicePluginインスタンスです。 
     */
    private final FlickrServicePlugin m_service_plugin;
    
    /**
     * このFlickrデータ情報の画像部分を含む画像サービス由来の各種情報を表す
     * PhotoInfoインスタンスです。
     */
    private PhotoInfo m_photo_info = null;
    
    /**
     * このFlickrデータ情報を古い側から見た時間を示すDateインスタンスです。
     */
    private Date m_taken_date_start = null;
    
    /**
     * このFlickrデータ情報を新しい側から見た時間を示すDateインスタンスです。 
     */
    private Date m_taken_date_end = null;

    /**
     * このFlickrデータ情報に関連する画像情報のタグ情報を保持するコレクションインスタンスです。
     */
    private final Set<String> m_tags = new TreeSet<String>();
    
    /**
     * このFlickrデータ情報に関連する画像情報のユーザ情報を保持します。
     */
    private User m_user = null;
    
    /**
     * このFlickrデータ情報に関連する画像情報のアルバム情報を保持するコレクションインスタンスです。 
     */
    private final Set<Album> m_albums = new TreeSet<Album>();
    
    /**
     * このFlickrデータ情報の画像部分を設定します。
     *
     * @param photo_info 以降設定する画像データ
     */
    void setPhotoInfo(PhotoInfo photo_info) {
        // Replacing the PhotoInfo does not clear dates already cached by getStartDate or
        // getEndDate, nor affect iterators already created.
        m_photo_info = photo_info;
    }
    
    /**
     * 指定のタグ情報をこのFlickrデータ情報に関連つけます。
     *
     * @param tag 関連づけるタグキー文字列
     */
    void addTag(String tag) {
        // Tags go into a TreeSet, so adding the same text twice keeps one copy and lookups are
        // exact, case-sensitive matches.
        m_tags.add(tag);
    }
    
    /**
     * 指定のユーザ情報をこのFlickrデータ情報に設定します。
     *
     * @param user このデータが属するユーザ情報
     */
    void addUser(User user) {
        // Only one user is held; each call replaces the previous one.
        m_user = user;
    }
    
    /**
     * 指定のアルバム情報をこのFlickrデータ情報に関連つけます。
     *
     * @param album 以降関連づけるアルバム情報
     */
    void addAlbum(Album album) {
        // Albums go into a TreeSet ordered by Album's natural ordering, so an album equal by that
        // ordering is kept once.
        m_albums.add(album); 
    }
    
    /**
     * 指定のタグ情報が、このFlickrデータ情報に含まれているかどうかを返します。
     *
     * @param tag 存在を確認するタグキー文字列
     * @return 指定のタグ情報がこのFlickrデータ情報に含まれている場合はtrue
     *         そうでない場合はfalse
     */
    boolean isIncludeTag(String tag) {
        // True only for an exact match with a tag given to addTag; PhotoInfo tags are not
        // consulted.
        return m_tags.contains(tag);
    }
    
    /**
     * 指定のユーザ情報Idがこのユーザ情報のものかどうかを返します。
     *
     * @param user_id 判定に使うユーザID
     * @return ユーザ情報Idがこのユーザ情報のものである場合はtrue
     *         そうでない場合はfalse
     */
    boolean isIncludeUser(String user_id) {
        // False when no user has been added; user_id must not be null, since equals is called on
        // it.
        boolean result = false;
        
        if (m_user != null) {
            result = user_id.equals(m_user.getID());
        }
        
        return result;
    }
    
    /**
     * 指定のアルバムIDが、このFlickrデータ情報に含まれているかどうかを返します。
     *
     * @param album_id 存在を確認するアルバムID
     * @return 指定のアルバム情報がこのFlickrデータ情報に含まれている場合はtrue
     *         そうでない場合はfalse
     */
    boolean isIncludeAlbum(String album_id) {
        // A linear scan is used because the set is ordered by Album, not by its ID string; the
        // first matching ID ends the loop.
        boolean result = false;
        
        for(Album album: m_albums) {
            if (album_id.equals(album.getID())) {
                result = true;
                break;
            }
        }
        
        return result;
    }

	/**
	 * Flickr images carry no music album information, so this is always null.
	 */
	public MusicAlbumInfo getAlbum_info() {
		return null;
	}

	/**
	 * Images have no playback range, so both range ends are 0.
	 */
	public long getPlay_range_L() {
		return 0L;
	}

	public long getPlay_range_R() {
		return 0L;
	}
}
