/*
 * Holds one report link's URL, display name and popout flag, and stores it in the reportlinks
 * table with url as the row's identity. update replaces the name and popout flag and then calls
 * save. save checks whether a row with this url exists and inserts or updates accordingly; the url
 * itself is never changed.
 */
package ros;

public class CReportLinks
{
    public String url;
    public String name;
    public boolean popout;
    
    public String getUrl()
    {
        return url;
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean isPopout()
    {
        return popout;
    }
    
    public CReportLinks(String url, String name, boolean popout)
    {
        this.url = url;
        this.name = name;
        this.popout = popout;
    }
    
    void update(CDatabaseManager dm, String name, boolean popout)
    {
        
        this.name = name;
        this.popout = popout;
        save(dm);
    }
    
    void save(CDatabaseManager dm)
    {
        // A count of zero means no row has this url yet, so one is inserted; otherwise display and
        // popout are overwritten on the existing row.
        if(dm.getLongFromDB("select count(*)::bigint from reportlinks where url=?", new Object[]
                {url}, 0) == 0)
        {
            
            dm.executePrepared("insert into reportlinks (url,display,popout) values (?,?,?)", new Object[]
                    {
                            url,
                            name,
                            popout
                    });
        } else
        {
            dm.executePrepared("update reportlinks set display =?,popout =? where url=?", new Object[]
                    {
                            name,
                            popout,
                            url
                    });
            
        }
        
    }
}
