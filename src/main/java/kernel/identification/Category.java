/*
 * Represents a category as a bit set: each category owns one key bit and also holds a copy of its
 * ancestor's bits. This turns membership tests into bit checks. The name-based overloads look
 * categories up through CategoryRegistry, which also hands out the key bits.
 */
package kernel.identification;

import java.util.BitSet;

public class Category {
    
    private BitSet category = new BitSet();
    private int keyBit = -1;
    private String name = null;
    
    /**
     * Clones the ancestor's set rather than sharing it, so setting this key bit never alters the
     * ancestor; e.g. root A with bit 0 holds {0}, and child B with bit 1 holds {0,1}.
     */
    protected Category(Category ancestor, int keyBit, String name){
        if (ancestor == null){
            category = new BitSet();
        } else {
            category = (BitSet)(ancestor.getCategoryBitSet().clone());
        }
        category.set(keyBit);
        this.keyBit = keyBit;
        this.name = name;
    }
    
    /**
     * True when this category is testCategory or descends from it: B.is(A) reads bit 0 of {0,1}
     * and is true, while A.is(B) reads bit 1 of {0} and is false.
     */
    public boolean is(Category testCategory){
        return category.get(testCategory.getKeyBit());
    }
    
    /**
     * Requires both the whole bit set and the key bit to match, so two categories with the same
     * bits but different key bits are not equal.
     */
    public boolean isEqualTo(Category testCategory){
        if (testCategory.getCategoryBitSet().equals(category) && testCategory.getKeyBit() == keyBit)
            return true;
        else
            return false;
    }
    
    public boolean isSubCategoryOf(Category testCategory){
        //true if every bit of testCategory is also set in this category
        BitSet test = (BitSet)(category.clone());
        test.and(testCategory.getCategoryBitSet());
        return testCategory.getCategoryBitSet().equals(test);
    }
    
    /**
     * An unknown name registers a new root category with a fresh key bit that no existing category
     * holds, so the result is then false.
     */
    public boolean is(String testCategoryName){
        return is(CategoryRegistry.getInstance().getCategory(testCategoryName));
    }
    
    public boolean isEqualTo(String testCategoryName){
        return isEqualTo(CategoryRegistry.getInstance().getCategory(testCategoryName));
    }
    
    public boolean isSubCategoryOf(String testCategoryName){
        return isSubCategoryOf(CategoryRegistry.getInstance().getCategory(testCategoryName));
    }
    
    //protected methods
    
    protected BitSet getCategoryBitSet(){
        return category;
    }
    
    protected int getKeyBit(){
        return keyBit;
    }
    
    public String getName(){
        return name;
    }
    
}
