def dir = new File(basedir, 'app/target/transcoded-resources/org.example/lib')
def lines = { name -> new File(dir, name).readLines() }

// en_US has every key, so nothing is written for it
assert dir.list().sort() == ['Messages.properties', 'Messages_de_AT_Wien.properties', 'Messages_fr.properties']
assert lines('Messages.properties') == ['#', 'color=@@TODO.color@@']
// "TODO" matches the whole value and is written as it was; "TODO later" does not match
assert lines('Messages_fr.properties') == ['#', 'farewell=@@TODO.farewell@@', 'title=TODO']
assert lines('Messages_de_AT_Wien.properties') == ['#', 'color=@@TODO.color@@', 'farewell=@@TODO.farewell@@',
        'greeting=@@TODO.greeting@@', 'title=@@TODO.title@@']
