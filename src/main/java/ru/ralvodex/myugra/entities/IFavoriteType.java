package ru.ralvodex.myugra.entities;

import java.util.Date;

/**
 * Marks an entity that can be viewed as a favorite object.
 */
public interface IFavoriteType {
    
    /**
     * Get id of the object.
     * 
     * @return object id.
     */
    public String getId();
    
    /**
     * Get type of the entity.
     * 
     * @return entity type.
     */
    public String getEntityType();
    
    /**
     * Get title of the object.
     * 
     * @return object title.
     */
    public String getTitle();
    
    /**
     * Get creation date of the object.
     * 
     * @return creation date.
     */
    public Date getCreateAt();
    
    /**
     * Return a price information for the object.
     * 
     * @return A price information for the object.
     */
    public int getPrice();
    
    /**
     * Get image for the object.
     * 
     * @return image for the object.
     */
    public ImageDescriptor getImg();
    
    /**
     * Get detail info text for the object.
     * 
     * @return detail info text for the object.
     */
    public String getDetailInfoText();

}
