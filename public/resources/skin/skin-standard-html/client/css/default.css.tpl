/* the page is written with a "//" before this text: the empty rule below ends it */
{}
body { font-family: sans-serif; margin: 1em; }
h1 { font-size: 1.5em; }
table { border-collapse: collapse; }
td { padding: 0.2em 0.5em; }
