/*
 * Copies an SQL query's result into the XML database: each result row becomes an element named by
 * getRowName under the target element, and each column becomes an attribute or a child element
 * with its text. The driver is loaded by class name and the connection comes from DriverManager.
 * Connection failures raise MinetraException 2000, and query or close failures raise 2004.
 */
package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class SqlDataLoader extends DocumentRowLoader implements MinetraSQLDataLoaderIf {

    private String driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
    private String user;
    private String password;
    private String url;

    public SqlDataLoader(String user, String password, String url) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    /**
     * Sets an alternative driver. The driver must be on the class path of the Java virtual machine. The default driver class is "sun.jdbc.odbc.JdbcOdbcDriver".
     *
     * @param driver the name of the driver class.
     */
    public void setDriver(String driver) {
        driverClass = driver;
    }

    /**
     * Loads data from a relational database into the xml database.
     *
     * @param select the SQL statement to use for selecting data from the database.
     */
    public void loadSQLData(String select) {
        // Checked before any connection is opened, so a missing target fails with
        // IllegalArgumentException without touching the database.
        if (targetDocument == null || targetElement == null) {
            throw new IllegalArgumentException("Target document or element is null");
        }
        runQuery(user, password, url, select);
    }

    private Connection openConnection(String user, String password, String url, String select) {
        try {
            // Loading the class lets the driver register with DriverManager; any reflective
            // failure, including one from newInstance, is also wrapped with code 2000.
            Class<?> clazz = Class.forName(driverClass);
            clazz.newInstance();
            // Create connection:
            return DriverManager.getConnection(url, user, password);

        } catch (ClassNotFoundException e) {
            throw new MinetraException(2000, e);
        } catch (SQLException e) {
            throw new MinetraException(2000, e);
        } catch (Exception excp) {
            throw new MinetraException(2000, excp);
        }
    }

    private void copyRow(ResultSet resultSet, ResultSetMetaData metaData) throws SQLException {
        Element row = appendElement(targetElement, getRowName());
        int numColumns = metaData.getColumnCount();
        // JDBC column indexes start at 1, hence the inclusive loop up to getColumnCount.
        for (int t = 1; t <= numColumns; t++) {
            String value = resultSet.getString(t);
            // wasNull reports on the last value read, so it must follow getString for the same
            // column; SQL NULLs and ignored columns produce no attribute or element at all.
            if (!isIgnoredColumn(t) && !resultSet.wasNull()) {
                if (isAttributeColumn(t)) {
                    row.setAttribute(resolveColumnName(t, metaData), value);
                } else {
                    appendText(appendElement(row, resolveColumnName(t, metaData)), value);
                }
            }
        }
    }

    private void runQuery(String user, String password, String url, String select) {
        Connection connection = openConnection(user, password, url, select);
        // The nested finally blocks close the result set, then the statement, then the connection,
        // so each one is closed even when reading a row fails.
        try {
            try {
                Statement statement = connection.createStatement();
                try {
                    ResultSet rs = statement.executeQuery(select);
                    try {
                        ResultSetMetaData metaData = rs.getMetaData();
                        while (rs.next()) {
                            copyRow(rs, metaData);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    statement.close();
                }
            } catch (SQLException sqlex) {
                throw new MinetraException(2004, sqlex);
            }
        } finally {
            // The connection is closed on every path, and a failure to close is reported as code
            // 2004.
            try {
                connection.close();
            } catch (SQLException sqlex) {
                throw new MinetraException(2004, sqlex);
            }
        }
    }

}
