com.google.gdata.data.photos.TagEntry
