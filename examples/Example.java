/*
 * Connects with the URL, user and password given as the first three arguments, after loading the
 * driver class named by the fourth argument or a built-in default. It then recreates a
 * three-column table, inserts three rows through one reused prepared statement and prints them in
 * id order.
 */
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Example: creates a table, inserts rows through a prepared statement, queries them and prints
 * them. Arguments: JDBC URL, user, password, and the driver class (DB2Driver if left out).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Loading the class lets a driver that registers itself when loaded serve the
        // getConnection call below.
        Class.forName(args.length > 3 ? args[3] : "macromedia.jdbc.db2.DB2Driver");
        // At least three arguments are needed here; try-with-resources closes the connection even
        // when a later step throws.
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            Statement statement = connection.createStatement();
            // The drop lets the create below succeed when the example runs again.
            try {
                statement.executeUpdate("drop table example_items");
            } catch (SQLException e) {
                // the table is not there yet
            }
            statement.executeUpdate("create table example_items (id int, name varchar(40), price decimal(9,2))");
            PreparedStatement insert = connection.prepareStatement("insert into example_items values (?, ?, ?)");
            String[] names = {"apple", "pear", "plum"};
            for (int i = 0; i < names.length; i++) {
                insert.setInt(1, i + 1);
                insert.setString(2, names[i]);
                // The price grows with the row: 0.50 × 1 = 0.50 for apple, 1.00 for pear and 1.50
                // for plum, all at scale 2 to fit decimal(9,2).
                insert.setBigDecimal(3, new BigDecimal("0.50").multiply(BigDecimal.valueOf(i + 1)));
                insert.executeUpdate();
            }
            ResultSet rows = statement.executeQuery("select id, name, price from example_items order by id");
            while (rows.next()) {
                System.out.println(rows.getInt(1) + " " + rows.getString(2) + " " + rows.getBigDecimal(3));
            }
            rows.close();
            statement.close();
        }
    }
}
